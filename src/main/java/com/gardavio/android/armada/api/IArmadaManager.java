/*
 * Per-space control of the ad SDK, keyed by an int space id. A host creates a source of the right
 * kind for a space, requests materials through a LoadMaterialCallBack and fetches them by kind.
 * Server switches and function configs decide whether a space may show, and error codes explain an
 * empty result. depositMaterial and withDrawMaterial hold a material under a long key so it can be
 * looked up later.
 */
package com.gardavio.android.armada.api;

import java.util.List;
import java.util.Map;

/**
 * The ad spaces of the app: their sources, requests, materials, switches and configs.
 */
public interface IArmadaManager {
    /**
     * Each create method registers one kind of source for a space. Embedded sources also take a
     * count, and the embedded and popup overloads take a StrS size.
     */
    void createEmbeddedSource(int space, int count);

    void createEmbeddedSource(int space, int count, StrS size);

    void createPopupSource(int space);

    void createPopupSource(int space, StrS size);

    void createStripSource(int space);

    void createIncentiveSource(int space);

    void createNotificationSource(int space);

    /**
     * Returns a List, so one call can hand out several embedded materials for a space.
     */
    List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space);

    List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space, int count);

    IPopupMaterial fetchPopupMaterial(int space);

    IStripMaterial fetchStripMaterial(int space);

    IIncentiveMaterial fetchIncentiveMaterial(int space);

    INotificationMaterial fetchNotificationMaterial(int space);

    /**
     * The elements say which parts of an embedded view take clicks; canClickWholeView makes the
     * whole view clickable.
     */
    void setClickableView(int space, List<MtrVElm> elements, boolean canClickWholeView);

    void setClickableView(int space, String loaderType, List<MtrVElm> elements, boolean canClickWholeView);

    boolean isShowable(int space);

    boolean hasCache(int space);

    void updateSwitches();

    void forceUpdateSwitches();

    void registerSwitchListener(int space, ISwitchListener listener);

    void unregisterSwitchListener(int space);

    void setInternalSpace(int space, boolean isInternal);

    boolean isInternalSpace(int space);

    /**
     * depositMaterial and withDrawMaterial share the same long key, so a material deposited under
     * a key is looked up with that key.
     */
    IMaterial withDrawMaterial(long key);

    void depositMaterial(long key, IMaterial material);

    void recordShouldShow(int space);

    boolean isPopupShowing();

    void pendStartPopupActivity(int space, boolean needIt);

    boolean needPendStartPopupActivity(int space);

    void startAutoCache(int space);

    void stopAutoCache(int space);

    /**
     * The overloads add interruptTime, an MtrRqTp request type and extra params. The result
     * arrives through the callback, which LoadMaterialCallBack says runs on the main thread.
     */
    void requestMaterial(int space, LoadMaterialCallBack callBack);

    void requestMaterial(int space, LoadMaterialCallBack callBack, long interruptTime);

    void requestMaterial(int space, LoadMaterialCallBack callBack, MtrRqTp type, Map<String, Object> params);

    void requestMaterial(int space, LoadMaterialCallBack callBack, long interruptTime, MtrRqTp type,
                         Map<String, Object> params);

    void finishRequest(int space);

    /**
     * The switch config has one timestamp for the app, while the armada and function configs have
     * one per space.
     */
    long getSwitchConfigVersionTimestamp();

    long getArmadaConfigVersionTimestamp(int space);

    long getFunctionConfigVersionTimestamp(int space);

    void onSwitchUpdateEvent();

    void setLauncherActivity(String launcherActivity);

    void setLauncherSessionOrigin(String origin);

    /**
     * Config errors come as ints; the material error comes as an MtrErCd, whose CFG value points
     * back to the material config code.
     */
    int getMaterialConfigErrorCode(int space);

    int getSwitchConfigErrorCode(int space);

    MtrErCd getMaterialErrorCode(int space);

    void setChoicePlacement(int space, ChPlm choicePlacement);

    /**
     * All four report calls share one signature: space, error code, search id and creative id.
     */
    void sendSSPRequest(int space, int errorCode, String searchId, String creativeId);

    void sendSSPFill(int space, int errorCode, String searchId, String creativeId);

    void sendSSPEd(int space, int errorCode, String searchId, String creativeId);

    void sendSSPClick(int space, int errorCode, String searchId, String creativeId);

    IFunctionConfig updateFunctionConfig(int space);

    IFunctionConfig getCurrentFunctionConfig(int space);

    void addSwitchReferrerListener(ISwitchReferrerListener listener);

    void removeSwitchReferrerListener(ISwitchReferrerListener listener);

    boolean forbidFunctionForMemory();

    void setBackupFunctionConfig(int space, String config);

    boolean isFunctionEnabled(int space, boolean defaultValue);

    String getSearchId(int space);

    void setPopUpTemplate(int space, String template);

    void setAppConfigSpaces(List<Integer> spaces);

    void setAppsConfig(String config);

    String getAppsConfig(int space);

    void addRequestParam(int space, Map<String, String> params);

    boolean hasBackupMaterialConfig(int space);

    void setBackupMaterialConfig(int space, String config);

    void appendBlockData(Map<String, Object> data);
}
