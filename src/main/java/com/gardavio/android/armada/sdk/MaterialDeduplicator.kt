/*
 * Rejects embedded materials whose title and banner URL pair matches one of the last maxSize
 * recorded keys.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.core.BaseMaterial
import com.torrevio.slice.cut.asmr.StringFog
import java.util.LinkedList

class MaterialDeduplicator(private val maxSize: Int) {
    private val recentKeys: LinkedList<String> = LinkedList<String>()

    fun acceptMaterial(item: BaseMaterial): Boolean {

        // Materials that aren't IEmbeddedMaterial, or have an empty title, are accepted and not
        // recorded.
        if (item is IEmbeddedMaterial) {
            val title = item.title
            val bannerUrl = item.bannerUrl

            if (!TextUtils.isEmpty(title)) {
                val key = title + StringFog.decrypt("") + bannerUrl

                if (recentKeys.contains(key)) {
                    return false
                }

                recentKeys.add(key)
                // The oldest key drops once the list grows past maxSize; with maxSize 2, after A,
                // B, C only B and C remain, so A passes again.
                if (recentKeys.size > maxSize) {
                    recentKeys.poll()
                }
            }
        }

        return true
    }

    /**
     * 清空记录的历史
     */
    fun clear() {
        recentKeys.clear()
    }
}
