package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's AppLovinAd: not the real SDK; an ad of the zone it was loaded for. */
public final class AppLovinAd {

    private final String zoneId;

    AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
