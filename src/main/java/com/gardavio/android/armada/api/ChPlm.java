/*
 * Four corners; a host picks one per space through setChoicePlacement.
 */
package com.gardavio.android.armada.api;

/**
 * Corner of the ad-choices mark on an embedded material.
 */
public enum ChPlm {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT
}
