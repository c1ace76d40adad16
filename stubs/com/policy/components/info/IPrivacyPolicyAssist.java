// Stands in for the privacy-policy component of the maker's libraries: what the app gives the
// component, and where the component hands the user's consent on.
package com.policy.components.info;

import java.util.Map;

public interface IPrivacyPolicyAssist {

    /** Whether ads may be personalised (the user's "subscribe advertisement" consent). */
    void allowPersonalizedMaterial(boolean allow);

    /** Whether usage data may be collected (the user's "send DP statistics" consent). */
    void allowPersonalizedDPCollect(boolean allow);

    void recordDP(String type, String eventName, String value);

    void recordDP(String type, String eventName, Map<String, Object> value);

    IRegionURL getPrivacyPolicyURL();

    IRegionURL getUserAgreementURL();

    // The component's own pages are not rebuilt: nothing asks for the members below.

    String getAppName();

    String getFeedBackEmailAddress();

    void selectCountryRegion(String country, String region);
}
