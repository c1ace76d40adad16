/*
 * Loads, caches and hands out the ad loaders of one placement, rebuilding them into grouped
 * dispatchers from either a test config or a saved JSON config. The single current request lives
 * in requestState, and the config version the loaders were built from lives in configVersion.
 * Config work and the first load are posted to a private handler thread: loadPlacement, retryLoad
 * and postLoad call refreshMaterials, and then loadFirst starts the first dispatcher plus every
 * dispatcher marked ready. Dispatchers report back through onMaterialReady,
 * onMaterialStateChanged, showNext, showNextOrRetry and closeMaterial, which either start the next
 * group or settle the request through scheduleDispatch or finishDispatch. collectMaterials hands
 * out cached materials only while configVersion matches the version the ConfigFetcher reports.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.ResultCollector
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.request.BaseAdLoader
import com.gardavio.android.armada.request.BasicLoader
import com.gardavio.android.armada.request.DedupLoader
import com.gardavio.android.armada.request.MainLooperCallbackLoader
import com.gardavio.android.armada.request.MainLooperLoader
import com.gardavio.android.armada.request.StandardLoader
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * AdCache control class.
 * Loads, caches and hands out the materials of one placement.
 *
 * 1. Call [collectMaterials] to take the loaded materials.
 * 2. Call [releaseMaterials] to cancel the current request and detach the material listeners.
 */
abstract class MaterialCacheController protected constructor(adConfig: AdSession) {

  /**
   * Holds the separator that joinLoaderNames puts between dispatcher cache keys.
   */
  companion object {
    private val separator = StringFog.decrypt("")
  }

  /**
   * The HandlerThread is started on first use, and every posted block (refreshes, loads,
   * retryTask) then runs in order on its looper, so two config refreshes for this controller never
   * run at the same time.
   */
  private val handler: Handler by lazy {
    val handlerThread = HandlerThread(StringFog.decrypt(""))
    handlerThread.start()
    Handler(handlerThread.looper)
  }

  /**
   * Created once on first access and shared by every getConfigUpdater call.
   */
  private val configUpdaterLazy: ConfigFetcher by lazy {
    createConfigUpdater()
  }
  /**
   * Binds a fetcher to this controller and the manager's shared function-config updater;
   * configUpdaterLazy calls it once.
   */
  fun createConfigUpdater(): ConfigFetcher {
    return ConfigFetcher(this, ArmadaManager.sFunctionConfigUpdater)
  }
  /**
   * Ad session of the controller.
   */
  var adConfig: AdSession
  /** Current ad config version.  */
  var configVersion: Int = 0

  /**
   * Enable head bidding.
   */
  private var headBiddingEnabled: Boolean = false

  /**
   * Material loader types.
   */
  private var loaderTypes: Set<IMaterialLoaderType>? = null

  /**
   * Current working request state.
   */
  private var requestState: MaterialLoader? = null

  /**
   * Missing config. Ads won't load until a valid config obtained.
   */
  private var configMissing: Boolean = false

  /**
   * A collector holds current loading ads.
   */
  var materials = CopyOnWriteArrayList<BaseAdLoader>()

  /** Current running loaders.  */
  private var loaders = ArrayList<CacheDispatcher>()

  private val pendingLoaders = ArrayList<CacheDispatcher>()

  /** Clickable views map.  */
  val placementRegistry = ResultCollector()

  /**
   * Sized from the session's requested count, passed to every fetchMaterials call in
   * collectMaterials, and cleared whenever request() installs a new current request.
   */
  var deduplicator: MaterialDeduplicator = MaterialDeduplicator(adConfig.getCount())
  /**
   * Stops requestUpdate from starting a second fetch while one is running; loadPlacement,
   * retryLoad and reportErrorCode set it back to false at the end of their posted task.
   */
  private var loading: Boolean = false
  /**
   * Passed to AutoCacheManager by refreshCache; pause and resume change it only when the value
   * differs.
   */
  private var paused: Boolean = false
  /**
   * The same key ties an SSP start report to its end report; getSspKey(true) renews it at each
   * start.
   */
  private var sspKey: String? = null
  /**
   * Start time of the last SSP start report, used to compute the response time in reportSspEnd; 0
   * until the first start.
   */
  private var lastSspTime: Long = 0

  init {
    this.adConfig = adConfig
  }

  /**
   * Hook run after refreshMaterials replaces the loaders; it gets the parsed config, or null when
   * the test-group path built them.
   */
  open fun onConfigLoaded(adConfig: AdConfig?) {

  }

  /**
   * Load limit given to every dispatcher that refreshMaterials builds.
   */
  protected open fun getLoadLimit(): Int {
    return 1
  }

  /**
   * Saves the given config for this placement and reapplies the auto-cache strategy. Then, on the
   * handler thread, it acts only if a request is waiting and the config is missing or its version
   * differs from configVersion. In that case it rebuilds the loaders and either fails the request
   * with 8001 (the config is still missing, or there is no host context) or starts loading.
   */
  fun loadPlacement(url: String) {
    handler.post {
      saveMaterialConfig(url)
      // shouldReload is checked before the rebuild, but configMissing is read again after it, so a
      // config that parses successfully here lets the load proceed.
      if (hasActiveRequest() && shouldReload()) {
        refreshMaterials()
        val context = ArmadaManager.sHostContext
        if (configMissing || context == null) {
          ErrorCodeRegistry.setConfigError(adConfig.getPlacement(), 8001)
          requestState?.notifyFailure(false)
          MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
            it.errorTime = System.currentTimeMillis()
            it.errorReason = StringFog.decrypt("")
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
              ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
            }
          }
        } else {
          loadFirst(context)
        }
      }
      // Cleared on every path so that a later requestUpdate can start a fetch again.
      loading = false
    }
  }

  /**
   * Does the same as loadPlacement but keeps the config already saved in settings instead of
   * storing a new one.
   */
  fun retryLoad() {
    handler.post {
      if (hasActiveRequest() && shouldReload()) {
        refreshMaterials()
        val context = ArmadaManager.sHostContext
        if (configMissing || context == null) {
          ErrorCodeRegistry.setConfigError(adConfig.getPlacement(), 8001)
          requestState?.notifyFailure(false)
          MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
            it.errorTime = System.currentTimeMillis()
            it.errorReason = StringFog.decrypt("")
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
              ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
            }
          }
        } else {
          loadFirst(context)
        }
      }
      loading = false
    }
  }

  /**
   * Fails the waiting request with the given code, but only while the config is still missing or
   * stale; otherwise a load already went ahead, and only the loading flag is cleared.
   */
  fun reportErrorCode(code: Int) {
    handler.post {
      if (ArmadaManager.sDebugMode) {
        ArmadaLog.i(adConfig, StringFog.decrypt(""))
      }
      if (hasActiveRequest() && shouldReload()) {
        ErrorCodeRegistry.setConfigError(adConfig.getPlacement(), code)
        requestState?.notifyFailure(false)
        MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
          it.errorTime = System.currentTimeMillis()
          it.errorReason = StringFog.decrypt("")
          if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
          }
        }
      }
      loading = false
    }
  }

  /**
   * An existing loader with the same platform and placement is reused, and its config index and
   * extraId are updated. Otherwise the first loader type whose name equals platform, that can
   * work, and that either needs no placement or was given a non-empty one, is initialised and
   * wrapped. The result is null when no types are set, there is no host context, or nothing
   * matches.
   */
  fun findOrCreateMaterial(
    platform: String,
    placement: String?,
    configId: Int,
    mediationKey: String?
  ): BaseAdLoader? {
    for (material in materials) {
      if (material.matchesLoaderType(platform, placement)) {
        material.updateLoaderIndex(configId)
        material.extraId = mediationKey
        return material
      }
    }
    loaderTypes?.let { types ->
      ArmadaManager.sHostContext?.let { context ->
        for (type in types) {
          if (type.getTypeName() == platform && type.canWork() && (!type.needPlacement()
              || !placement.isNullOrEmpty())
          ) {
            LoaderTypeRegistry.initType(context, type)
            // A null placement is passed to createLoadImpl as an empty string, which is allowed
            // only for types that report needPlacement() as false.
            val impl = type.createLoadImpl(adConfig.getPlacement(), placement ?: "", adConfig.getOptions())
            return createMaterial(type.getSourceType(), adConfig, impl, placement, configId)
                ?.also { it.extraId = mediationKey }
          }
        }
      }
    }
    return null
  }

  /**
   * Maps the source type to a loader class; for example 3 gives MainLooperCallbackLoader. Any
   * value outside 1 to 5 gives null, and callers then skip that platform.
   */
  fun createMaterial(
    sourceType: Int, adConfig: AdSession, loadImpl: LoadImpl,
    placement: String?, configId: Int
  ): BaseAdLoader? {
    when (sourceType) {
      1 -> return DedupLoader(
          adConfig, loadImpl, placement, configId)
      2 -> return MainLooperLoader(
          adConfig, loadImpl, placement, configId)
      3 -> return MainLooperCallbackLoader(
          adConfig, loadImpl, placement, configId)
      4 -> return StandardLoader(
          adConfig, loadImpl, placement, configId)
      5 -> return BasicLoader(
          adConfig, loadImpl, placement, configId)
    }
    return null
  }

  /**
   * Rebuilds the dispatchers and loaders on one of two paths: test groups when the fetcher reports
   * isSupported, otherwise the saved JSON config. Both paths end the same way: primary dispatchers
   * come first and backup dispatchers after them, the old dispatchers are released, and loaders
   * that were not reused are destroyed.
   */
  private fun refreshMaterials() {
    if (getConfigUpdater().isSupported()) {
      val adPlatformGroups =
          TestArmadaConfig.getTestGroups(adConfig.getPlacement())
      val newLoaders = ArrayList<CacheDispatcher>()
      val readyDispatch = ArrayList<CacheDispatcher>()
      val allMaterials = ArrayList<BaseAdLoader>()
      // When no test groups exist, the method returns and leaves the current loaders and
      // dispatchers untouched.
      if (adPlatformGroups == null) {
        return
      }
      for (group in adPlatformGroups) {
        val finalGroupMaterials = ArrayList<BaseAdLoader>()
        val adTypes: Array<String>? = group.getTypes()
        if (adTypes != null) {
          for (i in adTypes.indices) {
            val adType = adTypes[i]
            val material = findOrCreateMaterial(adType,
                TestArmadaConfig.getTestPlacement(
                    adType),
                0, null)
            if (material != null) {
              // Head-bidding eCPM notification is enabled only for non-backup groups.
              val enabled = TestArmadaConfig.isHeadBiddingEnabled() && !group.isBackup()
              material.isNotifyEcpm = enabled
              val prices: DoubleArray? = group.getEcpms()
              if (prices != null) {
                // Prices are read at the same index as the type, so the ecpm array must be at
                // least as long as the types array.
                material.fallbackEcpm = prices.get(i)
              }
              val testAutoCacheConfig =
                  TestArmadaConfig.getAutoCacheConfigs()[adConfig.getPlacement()]
              if (testAutoCacheConfig != null) {
                // When a test auto-cache config exists for the placement, a loader is enabled only
                // if its loaderType is in the supported list.
                material.enabled =
                    testAutoCacheConfig.supportAutoCacheTypes
                        .contains(material.loaderType)
              }
              finalGroupMaterials.add(material)
            }
          }
          allMaterials.addAll(finalGroupMaterials)
          val finalDispatcher: CacheDispatcher
          // A serial-load placement with a preload request gets a PreloadDispatcher, which takes
          // neither follow-priority nor the noDispatch flag.
          if (TestArmadaConfig.isSerialLoad(adConfig.getPlacement())
              && requestState?.getRequestType() == MtrRqTp.PRL) {
            finalDispatcher = PreloadDispatcher(
                adConfig, group.getAutoRefill(), group.getTimeout(), this,
                finalGroupMaterials, getLoadLimit())
          } else {
            val noDispatch = TestArmadaConfig.isHeadBiddingEnabled() && !group.isBackup()
            finalDispatcher = CacheDispatcher(
                adConfig, group.getFollowPriority(), group.getAutoRefill(), group.getTimeout(),
                this,
                finalGroupMaterials, getLoadLimit(), noDispatch)
          }
          // Backup dispatchers are marked ready when they are built, so loadFirst starts them
          // together with the first primary dispatcher.
          finalDispatcher.setReady(group.isBackup())
          if (!group.isBackup()) {
            newLoaders.add(finalDispatcher)
          } else {
            readyDispatch.add(finalDispatcher)
          }
        }
      }
      // Old dispatchers must be released before the list is replaced; after the swap they can no
      // longer be reached.
      for (loader in loaders) {
        loader.release()
      }
      loaders = ArrayList<CacheDispatcher>()
      loaders.addAll(newLoaders)
      loaders.addAll(readyDispatch)
      // After removeAll, materials holds only the loaders that the new groups did not reuse, and
      // those are destroyed; reused loaders carry over into the new list.
      materials.removeAll(allMaterials)
      for (material in materials) {
        material.destroy()
      }
      materials = CopyOnWriteArrayList<BaseAdLoader>(allMaterials)
      onConfigLoaded(null)
      headBiddingEnabled = TestArmadaConfig.isHeadBiddingEnabled()
      return
    }
    var materialConfig: String? = null
    val settings = getConfigUpdater().getSettings()
    if (settings != null) {
      materialConfig = settings.getMaterialConfig(adConfig.getPlacement())
    }

    var backupConfig: String? = null
    val backupSettings = getConfigUpdater().getSettings()
    if (backupSettings != null) {
      backupConfig = backupSettings.getBackupMaterialConfig(adConfig.getPlacement())
    }

    // An empty primary config falls back to the backup config, and the fallback is reported.
    if (TextUtils.isEmpty(materialConfig)) {
      reportMessage(StringFog.decrypt(""))
      materialConfig = backupConfig
    }
    val onlineLoaders = ArrayList<CacheDispatcher>()
    val backupLoaders = ArrayList<CacheDispatcher>()
    val allAds = ArrayList<BaseAdLoader>()
    if (!TextUtils.isEmpty(materialConfig)) {
      // A non-zero check result is recorded as a config error, but parsing still continues.
      val result = DeviceInfo.checkConfig(materialConfig!!)
      if (result != 0) {
        ErrorCodeRegistry.setConfigError(adConfig.getPlacement(), result)
      }
      try {
        val gson = Gson()
        var config: AdConfig? = gson.fromJson(materialConfig, AdConfig::class.java)
        var expTag: String? = null
        var enableHeadBidding = false
        if (config != null) {
          expTag = config.expTag
          enableHeadBidding = config.enableHeadBidding
        }
        // When enc is set, the real config is the data field decoded by CoreHelper.get and parsed
        // a second time. expTag and enableHeadBidding were already taken from the outer object and
        // are not overwritten.
        if (config != null && config.enc) {
          val data = config.data
          if (!TextUtils.isEmpty(data)) {
            val source = CoreHelper.get(data!!)
            if (source != null) {
              val jsonData = source.trim { it <= ' ' }
              config = gson.fromJson(jsonData, AdConfig::class.java)
            }
          }
        }
        val rawInfos = if (config != null) config.infoList else null
        val rawBackups = if (config != null) config.backupInfoList else null
        // A config that will not parse, or one with no info list, clears everything and marks the
        // config missing, so the next shouldReload returns true.
        if (config == null || rawInfos == null) {
          if (config != null) {
            reportMessage(StringFog.decrypt(""))
          } else {
            reportMessage(StringFog.decrypt(""))
          }
          clearAll()
          return
        }

        // Groups are indexed over primary groups followed by backup groups. For example, 2 infos
        // and 1 backup give groupCount 3: i = 0 and 1 read rawInfos, and i = 2 reads rawBackups[0]
        // as an extension group.
        var groupCount = rawInfos.size
        if (rawBackups != null) {
          groupCount += rawBackups.size
        }

        for (i in 0 until groupCount) {
          val extensionGroup = i >= rawInfos.size
          val groupConfig = if (extensionGroup && rawBackups != null) {
            rawBackups[i - rawInfos.size]
          } else {
            rawInfos[i]
          }

          val priority = groupConfig.followPriority
          val autoRefill = groupConfig.autoRefill
          val timeout = groupConfig.timeout
          val groupMaterials = ArrayList<BaseAdLoader>()
          val platforms = groupConfig.platformList
          if (platforms != null) {
            for (platformConfig in platforms) {
              val platform = platformConfig.platform
              if (platform == null) continue

              val placement = platformConfig.platformId
              // A platform and placement pair that repeats inside one group is skipped, so each
              // group keeps at most one loader per pair.
              if (groupMaterials.any { it.matchesLoaderType(platform, placement) }) {
                continue
              }

              val loader = findOrCreateMaterial(platform, placement, config.adConfigId,
                  expTag)
              if (loader == null) continue

              // cacheTime is applied only when it is positive; otherwise the loader keeps its
              // current timeout.
              if (platformConfig.cacheTime > 0) {
                loader.setTimeoutMinutes(platformConfig.cacheTime)
              }

              loader.setImpressionInterval(platformConfig.interval,
                  platformConfig.frequency)
              loader.setClickInterval(platformConfig.clickInterval,
                  platformConfig.clickFrequency)
              loader.setNoFillLimit(platformConfig.noFillForbidTimes, platformConfig
                  .noFillForbidHours)

              // bindCompleted has three states. null means the config has no clickView list, and
              // the registry is left as it is. false means only the parsed elements are bound.
              // true means the "all" token was seen, the element list is cleared, and the whole
              // view is bound. Unknown tokens are dropped.
              var bindCompleted: Boolean? = null
              val triggerElements = ArrayList<MtrVElm>()
              val clickViews = platformConfig.clickView
              if (!clickViews.isNullOrEmpty()) {
                bindCompleted = false
                for (token in clickViews) {
                  if (AdConfig.PlatformConfig.clickViewAll().equals(token, ignoreCase = true)) {
                    bindCompleted = true
                    triggerElements.clear()
                    break
                  }

                  val parsed = parseElement(token)
                  if (parsed != null) {
                    triggerElements.add(parsed)
                  }
                }
              }

              if (bindCompleted != null) {
                placementRegistry.bindClickViews(loader, triggerElements, bindCompleted)
              }

              // Head-bidding notification and the fallback eCPM from furionEcpm apply only to
              // primary groups, and only when the config enables head bidding.
              val notifyEcpm = enableHeadBidding && !extensionGroup
              loader.isNotifyEcpm = notifyEcpm
              if (enableHeadBidding && !extensionGroup) {
                loader.fallbackEcpm = platformConfig.furionEcpm
              }
              loader.enabled = platformConfig.rbParticipator

              groupMaterials.add(loader)
            }
          }
          allAds.addAll(groupMaterials)

          val dispatcher: CacheDispatcher =
              if (config.serialLoad && requestState?.getRequestType() == MtrRqTp.PRL) {
                PreloadDispatcher(
                    adConfig, autoRefill, timeout, this,
                    groupMaterials, getLoadLimit())
              } else {
                val noDispatch = enableHeadBidding && !extensionGroup
                CacheDispatcher(adConfig, priority,
                    autoRefill, timeout, this,
                    groupMaterials, getLoadLimit(), noDispatch)
              }
          // Backup groups are ready from the start, as in the test path.
          dispatcher.setReady(extensionGroup)
          if (!extensionGroup) {
            onlineLoaders.add(dispatcher)
          } else {
            backupLoaders.add(dispatcher)
          }
        }

        // Records the version that was built, so shouldReload and collectMaterials treat this
        // config as current.
        configVersion = config.adConfigId
        headBiddingEnabled = enableHeadBidding
        reportMessage(StringFog.decrypt(""))
        for (loader in loaders) {
          loader.release()
        }
        loaders = ArrayList<CacheDispatcher>()
        loaders.addAll(onlineLoaders)
        loaders.addAll(backupLoaders)
        materials.removeAll(allAds)
        for (material in materials) {
          material.destroy()
        }
        materials = CopyOnWriteArrayList<BaseAdLoader>(allAds)
        onConfigLoaded(config)
        // The config is marked present only after the whole rebuild has succeeded.
        configMissing = false
      } catch (t: Throwable) {
        t.printStackTrace()
        if (ArmadaManager.sDebugMode) {
          val errorMsg = StringFog.decrypt(
              "") + t.message
          ArmadaLog.w(adConfig, errorMsg)
        }
        clearAll()
        reportMessage(StringFog.decrypt(""))
      }

    } else {
      // With no primary or backup config, the placement is marked missing but the existing loaders
      // are kept.
      configMissing = true
      reportMessage(StringFog.decrypt(""))
    }
  }

  /**
   * Records the message with the placement through data collection; internal sessions go through
   * recordInternalData instead.
   */
  private fun reportMessage(msg: String?) {
    val data = HashMap<String?, Any?>()
    data.put(StringFog.decrypt(""), msg)
    data.put(StringFog.decrypt(""),
        adConfig.getPlacement())
    if (adConfig.isInternal()) {
      ArmadaManager.sDataCollect?.recordInternalData(
          StringFog.decrypt(""), data)
    } else {
      ArmadaManager.sDataCollect?.recordData(
          StringFog.decrypt(""), data)
    }
  }

  /**
   * Destroys every loader, releases every dispatcher, and resets configVersion to 0 with
   * configMissing true, so shouldReload reports a reload on the next check.
   */
  private fun clearAll() {
    for (material in materials) {
      material.destroy()
    }
    materials.clear()
    for (loader in loaders) {
      loader.release()
    }
    loaders.clear()
    configVersion = 0
    configMissing = true
  }

  /**
   * A null config is stored as an empty JSON object string, and the auto-cache strategy is then
   * reapplied from the stored value.
   */
  private fun saveMaterialConfig(config: String?) {
    var config = config
    if (config == null) {
      config = JSONObject().toString()
    }
    val settings = getConfigUpdater().getSettings()
    settings?.setMaterialConfig(adConfig.getPlacement(), config)
    refreshCache()
    if (ArmadaManager.sDebugMode) {
      val msg = StringFog.decrypt(
          "") + config
      ArmadaLog.i(adConfig, msg)
    }
  }

  /**
   * Maps a click-view token to its element by exact match; any other token gives null and is
   * ignored by the caller.
   */
  private fun parseElement(token: String?): MtrVElm? {
    if (token == AdConfig.PlatformConfig.clickViewCta()) {
      return MtrVElm.CTA
    } else if (token == AdConfig.PlatformConfig.clickViewMv()) {
      return MtrVElm.MV
    } else if (token == AdConfig.PlatformConfig.clickViewTitle()) {
      return MtrVElm.TT
    } else if (token == AdConfig.PlatformConfig.clickViewDescription()) {
      return MtrVElm.DCRT
    } else if (token == AdConfig.PlatformConfig.clickViewIcon()) {
      return MtrVElm.IC
    }
    return null
  }

  /**
   * Only the change from running to paused reapplies the auto-cache strategy; repeated calls do
   * nothing.
   */
  fun pause() {
    if (!paused) {
      paused = true
      refreshCache()
    }
  }

  /**
   * Only the change from paused to running reapplies the strategy.
   */
  fun resume() {
    if (paused) {
      paused = false
      refreshCache()
    }
  }

  /**
   * Does nothing without a host context. When auto-cache testing is on, a test config for this
   * placement takes priority; otherwise the saved material config is parsed. Parse errors are
   * printed and ignored, which leaves the previous strategy in place.
   */
  fun refreshCache() {
    val context = ArmadaManager.sHostContext
    if (context == null) return
    if (TestArmadaConfig.isAutoCacheTestEnabled() && TestArmadaConfig.getAutoCacheConfigs().containsKey(
            adConfig.getPlacement())) {
      val testAutoCacheConfig = TestArmadaConfig.getAutoCacheConfigs()[adConfig.getPlacement()]
      if (testAutoCacheConfig != null) {
        val schedule = AutoCacheSchedule(testAutoCacheConfig)
        AutoCacheManager.obtainInstance()
            .applyStrategy(context, adConfig.getPlacement(), schedule, paused)
      }
    } else {
      var config: String? = null
      val settings = getConfigUpdater().getSettings()
      if (settings != null) {
        config = settings.getMaterialConfig(adConfig.getPlacement())
      }
      if (!TextUtils.isEmpty(config)) {
        try {
          val parsed: AdConfig = Gson().fromJson(config, AdConfig::class.java)
          val schedule = AutoCacheSchedule(parsed)
          AutoCacheManager.obtainInstance()
              .applyStrategy(context, adConfig.getPlacement(), schedule, paused)
        } catch (t: Throwable) {
          t.printStackTrace()
        }

      }
    }
  }

  /**
   * If the current request is still waiting, the new loader's callback is moved onto it and the
   * old request is returned, so callers must keep using the returned loader. Otherwise the old
   * request is cancelled, and the new one gets the delay, becomes current and clears the
   * deduplicator. Loading is posted only once loaderTypes are set; before that, initLoaderTypes
   * starts it.
   */
  @JvmOverloads
  fun request(context: Context, loader: MaterialLoader, delay: Long = 0): MaterialLoader {
    val preLoader = requestState
    var using = loader
    if (preLoader != null) {
      if (preLoader.isWaiting()) {
        val finalCallback = loader.getCallback()
        preLoader.setCallback(finalCallback)
        using = preLoader
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.i(adConfig, StringFog.decrypt(
              ""))
        }
      } else {
        preLoader.cancel()
        loader.setDelayMillis(delay)
        requestState = loader
        deduplicator.clear()
      }
    } else {
      loader.setDelayMillis(delay)
      requestState = loader
      deduplicator.clear()
    }

    if (loaderTypes != null) {
      postLoad(context)
    }
    return using
  }

  /**
   * Works like request but moves no callback, sets no delay and leaves the deduplicator alone; a
   * request that is still waiting makes this call do nothing.
   */
  fun bindRequest(context: Context, loader: MaterialLoader) {
    val preLoader = requestState
    if (preLoader != null) {
      if (preLoader.isWaiting()) {
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.i(adConfig, StringFog.decrypt(
              ""))
        }
        return
      } else {
        requestState?.cancel()
        requestState = loader
      }
    } else {
      requestState = loader
    }

    if (loaderTypes != null) {
      postLoad(context)
    }
  }

  /**
   * On the handler thread, rebuilds the loaders and may start a config fetch. While the config is
   * missing or stale it stops before loading, and a later loadPlacement, retryLoad or
   * reportErrorCode call can finish the waiting request.
   */
  private fun postLoad(context: Context) {
    handler.post {
      refreshMaterials()
      requestUpdate()

      if (shouldReload()) {
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.i(adConfig, StringFog.decrypt(
              ""))
        }
        return@post
      }

      loadFirst(context)
    }
  }

  private fun hasActiveRequest(): Boolean {
    return requestState?.isWaiting() == true
  }

  /**
   * Start load the first available loader.
   */
  private fun loadFirst(context: Context) {
    if (ArmadaManager.sDebugMode) {
      ArmadaLog.i(adConfig, StringFog.decrypt(
          ""))
    }

    // Tells the request how many dispatchers exist; 0 leads to the failure path further down.
    requestState?.onLoaded(loaders.size)

    if (!loaders.isEmpty()) {
      reportSspStart()

      // Main loader.
      val dispatcher = loaders.get(0)
      // The first dispatcher always starts. The loop below also starts every dispatcher marked
      // ready, which means the backup groups.
      dispatcher.loadWithType(context, requestState?.isReady() ?: false,
          requestState?.getRequestType() ?: MtrRqTp.RT,
          requestState?.getExtras())
      // Counts the dispatchers started for this request; showNext and showNextOrRetry also
      // increment it when they move down the list.
      requestState?.incrementShowCount()

      // Also start every dispatcher flagged as ready.
      for (p in loaders) {
        if (p.isReady()) {
          p.loadWithType(context, requestState?.isReady() ?: false,
              requestState?.getRequestType() ?: MtrRqTp.RT,
              requestState?.getExtras())
        }
      }

      // The start is recorded only when the first dispatcher has at least one unit.
      if (dispatcher.getUnitCount() > 0) {
        val data = HashMap<String, Any>()
        data.put(StringFog.decrypt(""), adConfig.getPlacement())
        ArmadaManager.sDataCollect?.recordData(
            StringFog.decrypt(""), data)
      }

      return
    }

    if (ArmadaManager.sDebugMode) {
      ArmadaLog.e(adConfig, StringFog.decrypt(
          ""))
    }

    // 8003 is set only when no error was recorded earlier for the placement, so a more specific
    // earlier code is kept.
    if (ErrorCodeRegistry.getErrorCount(adConfig.getPlacement()) == 0) {
      ErrorCodeRegistry.setConfigError(adConfig.getPlacement(), 8003)
    }
    requestState?.notifyFailure(false)
    MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
      it.errorTime = System.currentTimeMillis()
      it.errorReason = StringFog.decrypt(
          "")
      if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
        ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
      }
    }
  }

  /**
   * A key is created when none exists or update is true, so each start report gets a fresh key and
   * the matching end report reuses it.
   */
  private fun getSspKey(update: Boolean): String? {
    if (sspKey == null || update) {
      sspKey = DeviceInfo.createSspKey(adConfig.getPlacement())
    }
    return sspKey
  }

  /**
   * Sends SSP type 1 with the session's requested count and records the start time.
   */
  private fun reportSspStart() {
    lastSspTime = TimeUtils.now()
    val sspInfo = SSPInfo(1, adConfig.getPlacement(), 0, getSspKey(true),
        StringFog.decrypt(""), null, null)
    sspInfo.setAdn(adConfig.getCount())
    sspInfo.sendSSP()
  }

  /**
   * Sends SSP type 2 with the number of materials filled. The response time is added only when a
   * start time was recorded.
   */
  private fun reportSspEnd(adn: Int) {
    val sspInfo = SSPInfo(2, adConfig.getPlacement(), 0,
        getSspKey(false), StringFog.decrypt(""), null,
        null)
    sspInfo.setAdn(adn)
    if (lastSspTime > 0) {
      sspInfo.setResponseTime(TimeUtils.now() - lastSspTime)
    }
    sspInfo.sendSSP()
  }

  /**
   * Resets every dispatcher when the given request is the current one and still waiting.
   */
  fun onRequestChanged(loader: MaterialLoader) {
    val state = this.requestState
    // Uses identity comparison, so only the exact current request object, while still waiting and
    // with dispatchers present, resets them.
    if (loader === state && state != null && state.isWaiting() && loaders.isNotEmpty()) {
      for (dispatcher in loaders) {
        dispatcher.resetAndRefresh()
      }
    }
  }

  /**
   * Cancels any pending retryTask first. Sessions that want more than one material are settled by
   * finishDispatch. For a single material, each dispatcher counts as pending (primary) or
   * available (ready), and as either having a selection or still running. A primary selection wins
   * at once, a ready selection wins only when no primary is still running, and the request fails
   * only when nothing is running. In every other case it waits for the next callback.
   */
  private fun scheduleDispatch(useCdn: Boolean) {
    handler.removeCallbacks(retryTask)
    if (adConfig.getCount() > 1) {
      finishDispatch(useCdn)
    } else {
      var foundPending = false
      var pending: CacheDispatcher? = null
      var foundAvailable = false
      var available: CacheDispatcher? = null
      var availableRunning = false
      var pendingRunning = false
      // Because the loop never breaks, the last matching dispatcher in list order is the one
      // reported.
      for (loader in loaders) {
        if (loader.isReady()) {
          if (loader.selectFirstReady()) {
            foundAvailable = true
            available = loader
          } else {
            if (loader.isRunning()) availableRunning = true
          }
        } else {
          if (loader.selectFirstReady()) {
            foundPending = true
            pending = loader
          } else {
            if (loader.isRunning()) pendingRunning = true
          }
        }
      }
      if (foundPending) {
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.e(adConfig, StringFog.decrypt(
              ""))
        }
        requestState?.let { state ->
          val index = loaders.indexOf(pending)
          val selectCount = pending?.getUnitCount() ?: 0
          val position = pending?.getSelectedPosition() ?: -1
          val type = pending?.getLastTypeName() ?: ""
          state.finishReport(useCdn, false, index, selectCount, position, type)
        }
        reportSspEnd(1)
      } else if (!pendingRunning && foundAvailable) {
        // Have no pending running and tasks, select from available loader.
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.e(adConfig, StringFog.decrypt(
              ""))
        }
        requestState?.let { state ->
          val index = loaders.indexOf(available)
          val selectCount = available?.getUnitCount() ?: 0
          val position = available?.getSelectedPosition() ?: -1
          val type = available?.getLastTypeName() ?: ""
          state.finishReport(useCdn, true, index, selectCount, position, type)
        }
        reportSspEnd(1)
      } else if (!pendingRunning && !availableRunning) {
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.e(adConfig, StringFog.decrypt(
              ""))
        }
        // If materials is empty or every loader has a pending request, the error is FBD; otherwise
        // it is NF.
        var allPaused = true
        for (material in materials) {
          if (!material.isRequestPending) {
            allPaused = false
            break
          }
        }
        if (allPaused) {
          ErrorCodeRegistry.setErrorCode(adConfig.getPlacement(), MtrErCd.FBD)
        } else {
          ErrorCodeRegistry.setErrorCode(adConfig.getPlacement(), MtrErCd.NF)
        }
        requestState?.notifyFailure(useCdn)
        MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
          it.errorTime = System.currentTimeMillis()
          it.errorReason = StringFog.decrypt(
              "")
          if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
          }
        }
      }
    }
  }

  /**
   * Adds up the available counts of all dispatchers. For example, with a requested count of 3, 2
   * pending and 1 available give success reported as 3. A total of 2 succeeds only once no
   * dispatcher is running, and it is reported as 2. A total of 0 fails, but also only once nothing
   * is running.
   */
  fun finishDispatch(useCdn: Boolean) {
    var onPendingCount = 0
    var onAvailableCount = 0
    var pendingRunning = false
    var availableRunning = false
    for (loader in loaders) {
      if (loader.isReady()) {
        onAvailableCount += loader.countAvailable()
        availableRunning = availableRunning or loader.isRunning()
      } else {
        onPendingCount += loader.countAvailable()
        pendingRunning = pendingRunning or loader.isRunning()
      }
    }
    val totalCount = onPendingCount + onAvailableCount
    if (totalCount >= adConfig.getCount()) {
      requestState?.notifySuccess()
      reportSspEnd(adConfig.getCount())
    } else if (totalCount > 0) {
      if (!pendingRunning && !availableRunning) {
        requestState?.notifySuccess()
        reportSspEnd(totalCount)
      }
    } else {
      // Used for notify failure.
      if (!pendingRunning && !availableRunning) {
        requestState?.notifyFailure(useCdn)
        MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
          it.errorTime = System.currentTimeMillis()
          it.errorReason = StringFog.decrypt(
              "")
          if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
          }
        }
      }
    }
  }

  /**
   * Records a dispatcher's result only if it belongs to the current list and the request is
   * waiting; callbacks from released dispatchers are ignored.
   */
  fun onMaterialReady(dispatcher: CacheDispatcher) {
    val index = loaders.indexOf(dispatcher)
    if (index >= 0 && requestState?.isWaiting() == true) {
      requestState?.recordResult(
          dispatcher.isReady(), index, dispatcher.getUnitCount(), dispatcher.getSelectedIndex(),
          dispatcher.getSelectedType())
    }
  }

  /**
   * Settles the request only for a dispatcher in the current list while a request is waiting.
   */
  fun onMaterialStateChanged(dispatcher: CacheDispatcher, useCdn: Boolean) {
    if (loaders.indexOf(dispatcher) >= 0 && requestState?.isWaiting() == true) {
      scheduleDispatch(useCdn)
    }
  }

  // Show next loader.
  fun showNext(dispatcher: CacheDispatcher) {
    // Acts only for a primary (not ready) dispatcher of the current list while the request waits.
    // It starts the next dispatcher if that one is primary and has not started. Otherwise it
    // schedules retryTask after this dispatcher's timeout; for example, 5 seconds becomes a 5000
    // ms delay.
    val index = loaders.indexOf(dispatcher)
    val context = ArmadaManager.sHostContext
    val requestState: MaterialLoader? = requestState
    if (index < 0 || requestState == null || !requestState.isWaiting() || dispatcher.isReady() || context == null) {
      return
    }

    if (index < loaders.size - 1) {
      val nextDispatcher = loaders.get(index + 1)
      if (!nextDispatcher.isReady() && !nextDispatcher.hasStarted()) {
        // Next position can be loaded.
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.i(adConfig, StringFog.decrypt(
              ""))
        }
        nextDispatcher.loadWithType(context, requestState.isReady(),
            requestState.getRequestType(),
            requestState.getExtras())
        requestState.incrementShowCount()
        return
      }
    }

    // Start a repost-check when next position consumed or end with no more position.
    handler.postDelayed(retryTask, dispatcher.getTimeoutSeconds() * 1000L)
  }

  fun showNextOrRetry(dispatcher: CacheDispatcher, cdnReq: Boolean) {
    // Works like showNext but also accepts ready dispatchers, and when there is no next dispatcher
    // to start it settles the request at once through scheduleDispatch instead of on a timer.
    val index = loaders.indexOf(dispatcher)
    val context = ArmadaManager.sHostContext
    val requestState = this.requestState
    if (index < 0 || requestState == null || !requestState.isWaiting() || context == null) {
      return
    }

    var reloaded = false
    if (index < loaders.size - 1) {
      val nextDispatcher = loaders.get(index + 1)
      if (!nextDispatcher.isReady() && !nextDispatcher.hasStarted()) {
        // Next position can be loaded.
        if (ArmadaManager.sDebugMode) {
          ArmadaLog.i(adConfig, StringFog.decrypt(
              ""))
        }
        nextDispatcher.loadWithType(context, requestState.isReady(),
            requestState.getRequestType(),
            requestState.getExtras())
        requestState.incrementShowCount()
        reloaded = true
      }
    }

    if (!reloaded) {
      scheduleDispatch(cdnReq)
    }
  }

  fun closeMaterial(dispatcher: CacheDispatcher, cdnReq: Boolean) {
    // A ready dispatcher closing on a non-CDN request asks for more material only when no primary
    // dispatcher is still running; every other close asks for more at once.
    val index = loaders.indexOf(dispatcher)
    val state = requestState
    if (index < 0 || state == null || !state.isWaiting()) {
      return
    }

    if (dispatcher.isReady() && !cdnReq) {
      // From available to close.
      var pendingRunning = false
      for (other in loaders) {
        if (!other.isReady() && other.isRunning()) {
          pendingRunning = true
          break
        }
      }
      if (!pendingRunning) {
        state.notifyMoreMaterial()
      }
    } else {
      state.notifyMoreMaterial()
    }
  }

  /**
   * Returns the first cached material found among the dispatchers.
   */
  fun findFirstCoreMaterial(): BaseMaterial? {
    for (loader in loaders) {
      // Dispatchers are tried in list order, so primary groups are served before backup groups.
      val material = loader.pollCachedAd()
      if (material != null) {
        return material
      }
    }
    return null
  }

  /**
   * Check whether any dispatcher has a material selected.
   */
  fun hasPausedMaterial(): Boolean {
    for (loader in loaders) {
      if (loader.selectFirstReady()) return true
    }
    return false
  }

  /**
   * Takes up to [count] materials from the dispatchers in order, as long as the
   * config version is current.
   */
  protected fun collectMaterials(context: Context, count: Int): List<BaseMaterial> {
    val list = ArrayList<BaseMaterial>()
    // A fetcher version of 0 is accepted as it is. Any other value must equal configVersion; for
    // example, configVersion 12 against 13 returns an empty list.
    val configId = getConfigUpdater().getFunctionValue(adConfig.getPlacement())
    if (configId == 0 || configId == configVersion) {
      // Iterates over a copy, so a rebuild that replaces loaders during the fetch does not disturb
      // the loop.
      val snapshot = ArrayList<CacheDispatcher>(loaders)
      val size = snapshot.size
      for (i in 0 until size) {
        val dispatcher = snapshot.get(i)
        // Each dispatcher is asked only for what is still missing. For example, with count 3, if
        // the first returns 2, the second is asked for 1.
        val fetched = dispatcher.fetchMaterials(context, count - list.size, placementRegistry,
            deduplicator)
        for (material in fetched) {
          // Tags each material with its dispatcher's readiness and its group position among the
          // size groups.
          material.setDispatcherReady(dispatcher.isReady())
          material.setGroupCount(size)
          material.setGroupIndex(i)
        }
        list.addAll(fetched)
        if (list.size >= count) {
          break
        }
      }
    } else if (ArmadaManager.sDebugMode) {
      ArmadaLog.e(adConfig,
          StringFog.decrypt("") + configVersion + StringFog.decrypt("") + configId
              + StringFog.decrypt(""))
    }
    // Stays null unless head bidding was enabled by the last rebuild.
    val names = joinLoaderNames()
    for (material in list) {
      material.setLoaderNames(names)
    }
    return list
  }

  /**
   * Listeners are detached only when there is a request to cancel.
   */
  fun releaseMaterials() {
    val state = requestState
    if (state != null) {
      state.cancel()
      for (material in materials) {
        material.dispatchListener(null)
      }
    }
  }

  /**
   * Adds up getRequestCount over every loader currently held.
   */
  fun sumMaterialCounts(): Int {
    var count = 0
    for (loader in materials) {
      count += loader.getRequestCount()
    }
    return count
  }

  /**
   * values needs at least 4 slots. The class checks run in order and the first match wins, and
   * BasicLoader counts are never added.
   */
  fun countByType(values: IntArray) {
    for (loader in materials) {
      val sum = loader.availableCount
      if (loader is DedupLoader) {
        values[0] += sum
      } else if (loader is MainLooperCallbackLoader) {
        values[1] += sum
      } else if (loader is MainLooperLoader) {
        values[2] += sum
      } else if (loader is StandardLoader) {
        values[3] += sum
      }
    }
  }

  /**
   * Destroys the MainLooperCallbackLoader with the smallest positive maxRequestTime; when none has
   * a positive value, nothing happens.
   */
  fun expireLatest() {
    var currTarget: BaseAdLoader? = null
    var earliest = Long.MAX_VALUE
    for (item in materials) {
      if (item is MainLooperCallbackLoader) {
        val cacheDuration: Long = item.maxRequestTime
        if (cacheDuration > 0 && cacheDuration < earliest) {
          earliest = cacheDuration
          currTarget = item
        }
      }
    }
    if (currTarget != null) {
      currTarget.destroy()
    }
  }

  /**
   * Empty cache keys are skipped; for example, keys "a", "" and "b" give "a", separator, "b".
   */
  fun joinLoaderNames(): String? {
    if (headBiddingEnabled) {
      val list = ArrayList<String?>()
      for (loader in loaders) {
        val name = loader.buildCacheKey()
        if (!TextUtils.isEmpty(name)) {
          list.add(name)
        }
      }
      var result = ""
      for (i in list.indices) {
        result += list.get(i)
        if (i < list.size - 1) {
          result += separator
        }
      }
      return result
    }
    return null
  }

  /**
   * Gives an empty array until loader types are set.
   */
  val loaderTypeNames: JSONArray
    get() {
      val array = JSONArray()
      val types = loaderTypes
      if (types != null) {
        for (t in types) {
          array.put(t.getTypeName())
        }
      }
      return array
    }

  /**
   * Sets the loader types once a host context is present, and starts loading
   * when a request is already waiting.
   */
  fun initLoaderTypes(types: Set<IMaterialLoaderType>) {
    // Only the first call made while a host context exists takes effect; later calls are ignored,
    // and updateLoaderTypes replaces the set instead.
    val context = ArmadaManager.sHostContext
    if (loaderTypes == null && context != null) {
      loaderTypes = types
      handler.post {
        LoaderTypeRegistry.onTypesAssigned(context, this, types)
      }
      if (requestState?.isWaiting() == true) {
        postLoad(context)
      }
      configMissing = false
    }
  }

  /**
   * Replaces the types without the registry callback and without starting a load.
   */
  fun updateLoaderTypes(types: Set<IMaterialLoaderType>) {
    loaderTypes = types
  }

  fun getConfigUpdater(): ConfigFetcher {
    return configUpdaterLazy
  }

  /**
   * Counts available materials held by MainLooperCallbackLoader instances only.
   */
  fun joinReadyMaterial(): Int {
    var count = 0
    for (loader in this.materials) {
      if (loader is MainLooperCallbackLoader) {
        count += loader.availableCount
      }
    }
    return count
  }

  /**
   * Returns the largest maxCacheDuration, or 0 when there are no loaders.
   */
  fun getLatestLoadTime(): Long {
    var maxCache: Long = 0
    for (loader in materials) {
      val cacheDuration = loader.maxCacheDuration
      if (cacheDuration > maxCache) {
        maxCache = cacheDuration
      }
    }
    return maxCache
  }

  /**
   * Returns Long.MAX_VALUE when no MainLooperCallbackLoader has a positive maxRequestTime.
   */
  fun getEarliestExpiry(): Long {
    var earliest = Long.MAX_VALUE
    for (loader in materials) {
      if (loader is MainLooperCallbackLoader) {
        val cacheDuration: Long = loader.maxRequestTime
        if (cacheDuration > 0 && cacheDuration < earliest) {
          earliest = cacheDuration
        }
      }
    }
    return earliest
  }

  /**
   * No fetch is started while the fetcher reports isSupported, which is the test path, or while a
   * fetch is already running.
   */
  protected fun requestUpdate() {
    if (getConfigUpdater().isSupported()) {
      return
    }
    if (loading) return
    loading = true
    getConfigUpdater().startParamBuild()
  }

  /**
   * For example, with configVersion 12, a fetcher version of 13 needs a reload, but 0 or 12 needs
   * one only if the config is missing.
   */
  private fun shouldReload(): Boolean {
    val configId = getConfigUpdater().getFunctionValue(adConfig.getPlacement())
    return configMissing || (configId > 0 && configId != configVersion)
  }

  /**
   * Runs after a dispatcher's timeout. If the request is still waiting after scheduleDispatch, it
   * is failed with NF so that it never waits forever.
   */
  private val retryTask: Runnable = Runnable {
    if (requestState?.isWaiting() == true) {
      if (ArmadaManager.sDebugMode) {
        ArmadaLog.w(adConfig, StringFog.decrypt(
            ""))
      }
      scheduleDispatch(false)
      if (requestState?.isWaiting() == true) {
        ErrorCodeRegistry.setErrorCode(adConfig.getPlacement(), MtrErCd.NF)
        requestState?.notifyFailure(false)
        MaterialTracker.getMaterialTracker(adConfig.getPlacement())?.let {
          it.errorTime = System.currentTimeMillis()
          it.errorReason = StringFog.decrypt(
              "")
          if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            ArmadaManager.sDataCollect?.recordData(it.dataPath, it.toDataMap())
          }
        }
      }
    }
  }
}
