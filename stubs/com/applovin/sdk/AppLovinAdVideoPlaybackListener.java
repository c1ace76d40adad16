package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener: not the real SDK; the callers
 * only pass null for it, and the stand-in plays no video.
 */
public interface AppLovinAdVideoPlaybackListener {
}
