package com.gardavio.android.armada.api;

/**
 * Parameters of the shimmer on a material view's call to action.
 */
public interface IShimmerParam {
}
