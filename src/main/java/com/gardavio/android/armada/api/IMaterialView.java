/*
 * A ready-made material view, styled by an IMaterialViewStyle and an optional shimmer; setMaterial
 * fills it and reports whether that worked.
 */
package com.gardavio.android.armada.api;

import android.view.View;

/**
 * A ready-made view that shows an embedded material.
 */
public interface IMaterialView {
    View getView();

    void setRootViewCached(boolean cached);

    void setMaterialViewStyle(IMaterialViewStyle style);

    /** Shows the material, with the given text on its tag; false when it cannot. */
    boolean setMaterial(IEmbeddedMaterial material, String tag);

    void setShimmerParam(IShimmerParam param);
}
