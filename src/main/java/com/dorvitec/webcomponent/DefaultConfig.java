package com.dorvitec.webcomponent;

/** Settings of the web component. */
public class DefaultConfig {
    /** Logs the cookie hand-over when true. */
    public static boolean sDebuggable = false;
}
