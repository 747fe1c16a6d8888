/*
 * Stores localized labels flattened under "prefix.name" keys and looks them up for the build's
 * language.
 */
package com.fenletor.gocoffee.other

import com.fenletor.gocoffee.BuildConfig

import java.util.HashMap

class LabelManager {
    private val storedLabel: HashMap<String, String> = HashMap()

    companion object {
        val shared = LabelManager()
    }

    /**
     * Merges into the existing map, so a later duplicate key overwrites an earlier one; a prefix
     * with a null inner map is skipped.
     */
    fun read(hashMap: HashMap<String, HashMap<String, String>>) {
        // Save as map[prefix.name] = text;
        val prefixes = hashMap.keys
        for (prefix: String in prefixes) {
            val labels = hashMap[prefix]
            if (labels == null) { continue }

            for ((name, text) in labels) {
                this.storedLabel["$prefix.$name"] = text
            }
        }
    }

    /**
     * If language were "en", key "title" looks up "en.title"; when that is absent the key itself
     * is returned, so a missing label shows its key.
     */
    operator fun get(key: String): String {
        return this.storedLabel["${BuildConfig.language}.$key"] ?: key
    }
}
