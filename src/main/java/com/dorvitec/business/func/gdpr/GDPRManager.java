/*
 * Answers whether the privacy policy was accepted and data collection is enabled, and whether the
 * guide dialog may show. It also builds the assists for a custom layout, chosen by name, and for
 * the settings page.
 */
package com.dorvitec.business.func.gdpr;

/**
 * The user's consent to the privacy policy (wwkk.gdprV2()), and the assists of its dialog and
 * settings page. Java, so that Kotlin reads isDPCollectEnabled() both as a call and as a property.
 */
public interface GDPRManager {

    boolean isUserAcceptedPrivacyPolicy();

    boolean isDPCollectEnabled();

    void init();

    boolean canShowPolicyGuideDialog();

    CustomGDPRLayoutAssist createCustomGDPRLayoutAssist(String name);

    CustomGDPRSettingAssist createCustomGDPRSettingAssist();
}
