/*
 * Build constants for the impl package with the same values as ArmadaConfig: debug off, null build
 * type, version 620, and three keys from StringFog.decrypt at class initialization.
 */
package com.gardavio.android.armada.impl;

import com.torrevio.slice.cut.asmr.StringFog;

public final class ImplConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = null;
  public static final int VERSION_CODE = 620;
  public static final java.lang.String PRIMARY_KEY = StringFog.decrypt("");
  public static final java.lang.String SECONDARY_KEY = StringFog.decrypt("");
  public static final java.lang.String TERTIARY_KEY = StringFog.decrypt("");
}
