/*
 * The size choice taken by the createEmbeddedSource and createPopupSource overloads.
 */
package com.gardavio.android.armada.api;

/**
 * Size of a strip (banner) material.
 */
public enum StrS {
    Banner,
    Rectangle
}
