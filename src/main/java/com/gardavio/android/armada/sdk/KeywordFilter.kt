/*
 * Holds a fixed keyword list, filled once when the lazily built singleton is created, and answers
 * whether a word is in it.
 */
package com.gardavio.android.armada.sdk

import com.torrevio.slice.cut.asmr.StringFog

class KeywordFilter private constructor() {

    private val keywords: ArrayList<String> = ArrayList()

    /**
     * Matches only a whole, identical string by equals over a linear scan; a word that merely
     * contains a keyword, or differs in case, gives false.
     */
    fun containsKeyword(word: String): Boolean {
        return keywords.contains(word)
    }

    /**
     * The list is private and only added to here, so after construction its contents stay the same
     * for every caller.
     */
    init {
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
        keywords.add(StringFog.decrypt(""))
    }

    companion object {
        /**
         * SYNCHRONIZED mode builds a single instance even when several threads ask for it first at
         * once.
         */
        val instance: KeywordFilter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { KeywordFilter() }
    }
}
