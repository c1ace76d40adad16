/*
 * The entry point a host uses to reach the space manager, set global flags and build the views
 * that show embedded materials. The registerCustomMaterialView overloads instead bind a material
 * to the host's own layout.
 */
package com.gardavio.android.armada.api;

/**
 * The ad SDK as the host sees it.
 */
public interface IArmada {
    IArmadaManager getArmadaManager();

    void setDebugMode(boolean debug);

    void allowPersonalizedMaterial(boolean allowed);

    boolean allowPersonalizedMaterial();

    IMaterialView createMaterialView(IMaterialViewStyle style);

    IMaterialMediaView createMaterialMediaView();

    IMaterialImageView createMaterialImageView();

    /** Binds the material to the app's layout; gives back the view to add, or null. */
    android.view.View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial material);

    /** As above, with the media's height to width ratio. */
    android.view.View registerCustomMaterialView(ICustomMaterialView view, IEmbeddedMaterial material, float ratio);
}
