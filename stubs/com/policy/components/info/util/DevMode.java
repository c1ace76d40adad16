// Stands in for the privacy-policy component of the maker's libraries: its debug switch; when
// on, the component logs what it does.
package com.policy.components.info.util;

public final class DevMode {

    private static volatile boolean sEnable;

    public static void setSEnable(boolean enable) {
        sEnable = enable;
    }

    public static boolean isSEnable() {
        return sEnable;
    }
}
