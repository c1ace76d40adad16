/*
 * Gives MobAds its CDN and API base URLs, each made from a base passed to the package-private
 * constructor plus a suffix from StringFog.decrypt.
 */
package com.gardavio.android.armada.impl;

import com.android.cms.ads.MobAds;
import com.torrevio.slice.cut.asmr.StringFog;

import org.jetbrains.annotations.NotNull;

public final class CdnApiUrlOptions implements MobAds.Options {

  final String cdnBaseUrl;
  final String apiBaseUrl;

  CdnApiUrlOptions(String cdnBaseUrl, String apiBaseUrl) {
    this.cdnBaseUrl = cdnBaseUrl;
    this.apiBaseUrl = apiBaseUrl;
  }

  @NotNull
  @Override
  public String getCdnBaseUrl() {
    // String concatenation turns a null base into the text "null", and the suffix is decrypted
    // again on every call.
    return cdnBaseUrl + StringFog.decrypt("HQcF");
  }

  @NotNull
  @Override
  public String getApiBaseUrl() {
    return apiBaseUrl + StringFog.decrypt("HQcF");
  }
}
