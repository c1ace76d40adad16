/*
 * Names the server commands and builds each command's URL from the host's server address, which is
 * read again on every call.
 */
package com.gardavio.android.armada.http;

import com.gardavio.android.armada.api.IUtility;
import com.gardavio.android.armada.sdk.ArmadaManager;

import java.util.Locale;

/**
 * The server's commands: ad config, function config, policy and switch config. Their URLs are
 * built from the server address the host sets ({@link IUtility#getServerAddress()}).
 */
public enum CMD {
    GG_CONF,
    FUN_CONF,
    PLC_CONF,
    SW_CONF;

    /** The command's URL, or null while no server address is set. */
    public String getUrl() {
        IUtility utility = ArmadaManager.sUtility;
        String address = utility == null ? null : utility.getServerAddress();
        if (address == null || address.isEmpty()) {
            return null;
        }
        // An address without a scheme gets https, one trailing slash is removed, and the lowercase
        // command name is appended; so "srv/" with FUN_CONF gives the https prefix followed by
        // "srv/fun_conf".
        String base = address.contains("://") ? address : "https://" + address;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + name().toLowerCase(Locale.US);
    }
}
