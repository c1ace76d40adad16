package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's AppLovinSdkSettings: not the real SDK; holds the muted flag (the stand-in plays no sound). */
public final class AppLovinSdkSettings {

    private boolean muted;

    AppLovinSdkSettings() {
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        // The flag is only stored here, whereas AppLovin mutes ad audio.
        this.muted = muted;
    }
}
