package com.gardavio.android.armada.api;

/**
 * The clickable elements of an embedded material's view.
 */
public enum MtrVElm {
    /** Call to action. */
    CTA,
    /** Media view. */
    MV,
    /** Title. */
    TT,
    /** Description. */
    DCRT,
    /** Icon. */
    IC
}
