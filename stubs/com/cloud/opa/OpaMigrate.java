// Stands in for the push platform of the maker's cloud libraries: taking over the push branch
// switch that the app kept before the platform; the platform sends it with each bind.
package com.cloud.opa;

public final class OpaMigrate {

    public static void onMigratePushBranchSwitch(Integer branchSwitch) {
        if (branchSwitch != null) {
            Opa.getInstance().mPreference.put(Opa.PREF_BRANCH_SWITCH, branchSwitch.intValue());
        }
    }
}
