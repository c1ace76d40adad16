/*
 * Plain holder of test auto-cache settings: a limit, the supported loader types, intervals and an
 * on/off flag.
 */
package com.gardavio.android.armada.api

class TestAutoCacheConfig {
    var limit: Int = -1
    var supportAutoCacheTypes: HashSet<IMaterialLoaderType> = HashSet()
    var intervals: Array<String>? = null
    var autoCache = false
}
