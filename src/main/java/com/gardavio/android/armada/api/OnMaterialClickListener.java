/*
 * Set on a material through setOnMaterialClickListener; it is called with no arguments.
 */
package com.gardavio.android.armada.api;

public interface OnMaterialClickListener {
    void onMaterialClick();
}
