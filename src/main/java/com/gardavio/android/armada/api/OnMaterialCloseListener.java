/*
 * Set on a material through setOnMaterialCloseListener; it is called with no arguments.
 */
package com.gardavio.android.armada.api;

public interface OnMaterialCloseListener {
    void onMaterialClose();
}
