package com.raltelor.raltelor.ui.mall

import api.MallProduct
import org.json.JSONArray

/**
 * The cover image comes first, then gallery entries not already present, so ["a","b"] with cover
 * "a" gives [a, b].
 */
private fun buildGalleryUrls(p: MallProduct): List<String> {
    val out = ArrayList<String>()
    p.imageUrl?.takeIf { it.isNotBlank() }?.let { out.add(it) }
    for (u in parseGalleryJson(p.galleryJson)) {
        if (u.isNotBlank() && u !in out) out.add(u)
    }
    return out
}

private fun parseGalleryJson(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    // Malformed gallery JSON yields no extra images instead of failing the screen.
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            arr.optString(i).takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) {
        emptyList()
    }
}
