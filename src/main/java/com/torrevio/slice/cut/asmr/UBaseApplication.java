/*
 * Starts the application. MultiDex is installed as the base context is attached; then, only in the
 * main process, the base SDK is initialized with a fixed configuration, a token listener is
 * registered and billing starts. BConfigImpl holds that configuration: backup material JSON read
 * from assets, privacy and license URLs shared by all regions, one server address for every
 * region, and null, false or empty values for the rest.
 */
package com.torrevio.slice.cut.asmr;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.policy.components.info.IRegionURL;
import com.utility.billing.BillingMgr;
import com.dorvitec.business.base.WKBaseDproApplication;
import com.dorvitec.business.config.IBConfig;
import com.dorvitec.business.dpro.IWKBasePolling;
import com.dorvitec.business.func.record.activate.Activator;
import com.dorvitec.business.locating.IServerAddress;
import com.dorvitec.business.locating.Region;
import com.dorvitec.business.utils.Utils;
import com.dorvitec.business.wwkk;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UBaseApplication extends WKBaseDproApplication {


    /**
     * Runs in this order: debug mode off, SDK initialization with BConfigImpl, widget setup, then
     * a listener that only logs the activation token once it is available.
     */
    public void initWKBase() {

        wwkk.INSTANCE.setDebug(false);
        wwkk.Ext.INSTANCE.initWKBaseApp(this,new BConfigImpl());
        wwkk.Ext.INSTANCE.initWKBaseWidgets();
        Activator.Companion.getInstance(this).registerActivateListener(token -> {
            Log.i(UBaseApplication.class.getSimpleName(),"onTokenAvailable: "+token);
        });
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the secondary dex files are loaded before onCreate
        // runs any code that needs their classes.
        MultiDex.install(this);
    }

    @Override
    public String getApplicationId() {
        // A fixed string; it is not read from getPackageName(), which onCreate uses for the
        // main-process check.
        return "com.torrevio.slice.cut.asmr";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android can run one app in several processes, and each calls onCreate, so the current
        // process name is looked up by its pid.
        String processName = Utils.INSTANCE.getProcessName(this, android.os.Process.myPid());

        // Only the main process initializes the SDK and billing
        if (getPackageName().equals(processName)) {
            initWKBase();
            BillingMgr.INSTANCE.init(this);
        }
    }




    /**
     * Configuration passed to the SDK in initWKBase; several members return null, false or an
     * empty string, or have an empty body.
     */
    static class BConfigImpl implements IBConfig {

        @Override
        public void allowPersonalizedUsageCollect(boolean b) {

        }

        @Nullable
        @Override
        public HashMap<Integer, String> getBackupFunctionConfigs() {
            return null;
        }

        @Nullable
        @Override
        public HashMap<Integer, String> getBackupMaterialConfigs() {
            // Maps keys 1000 and 1010 to JSON text read from asset files; unlike
            // getBackupFunctionConfigs, which returns null, this returns a map with two entries.
            HashMap<Integer,String> cfgs = new HashMap<>();
            cfgs.put(1000,Utils.INSTANCE.getFromAssets("1000-popup.json"));
            cfgs.put(1010,Utils.INSTANCE.getFromAssets("1010-reward.json"));
            return cfgs;
        }

        @Override
        public IRegionURL getPrivacyPolicyURL() {
            // The EEA, US and other regions all get the same privacy policy address.
            return new IRegionURL(){

                @Override
                public String getEEA() {
                    return "https://www.app-vendor.example/policy/index.html";
                }

                @Override
                public String getOther() {
                    return "https://www.app-vendor.example/policy/index.html";
                }

                @Override
                public String getUS() {
                    return "https://www.app-vendor.example/policy/index.html";
                }

            };
        }

        @Override
        public IRegionURL getUserAgreementURL() {
            // As with the privacy policy, all three regions share one user agreement address.
            return new IRegionURL(){

                @Override
                public String getEEA() {
                    return "https://www.app-vendor.example/policy/userLicense.html";
                }

                @Override
                public String getOther() {
                    return "https://www.app-vendor.example/policy/userLicense.html";
                }

                @Override
                public String getUS() {
                    return "https://www.app-vendor.example/policy/userLicense.html";
                }

            };
        }

        @NotNull
        @Override
        public IServerAddress getServerAddress(@NotNull Region region) {
            // The region argument is unused: every region gets the same CDN host, server host and
            // the ports 80 and 443.
            return new IServerAddress(){

                @NotNull
                @Override
                public String getCdnServerAddress() {
                    return "cdn.app-vendor.example";
                }

                @Override
                public int getHttpPort() {
                    return 80;
                }

                @Override
                public int getHttpsPort() {
                    return 443;
                }

                @NotNull
                @Override
                public String getServerAddress() {
                    return "us.app-vendor.example";
                }
            };
        }

        @Override
        public String getAppName() {
            return "Steel Slicing";
        }

        @Override
        public String getLoginToken() {
            return null;
        }

        @Override
        public String getFeedBackEmailAddress() {
            return "";
        }

        @Nullable
        @Override
        public IWKBasePolling getWkBasePolling() {
            return null;
        }

        @Override
        public ArrayList<String> getValidPublicKey() {
            return null;
        }

        @Override
        public String targetAppBuildTime() {
            return "test";
        }

        @Override
        public boolean isVip() {
            return false;
        }
    }
}
