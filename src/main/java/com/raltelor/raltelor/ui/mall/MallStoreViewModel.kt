package com.raltelor.raltelor.ui.mall

import api.MallAddress
import api.MallCategory
import api.MallProduct

private fun toCategoryKey(categoryId: Double?): String {
    if (categoryId == null) return "other"
    // toInt truncates, so 3.7 becomes "3". Zero and negative ids fall into "other".
    val n = categoryId.toInt()
    return if (n < 1) "other" else n.toString()
}

private fun buildCatalogKey(p: MallProduct): String = toCategoryKey(p.categoryId)

internal fun buildCatalog(
    products: List<MallProduct>,
    categories: List<MallCategory>,
): Pair<List<String>, Map<String, List<MallProduct>>> {
    val byId = categories.associateBy { it.id }
    val raw = products.groupBy { buildCatalogKey(it) }
    val nonEmpty = raw.keys.filter { (raw[it]?.isNotEmpty() == true) }
    // "other" always sorts last. Other keys sort by sortOrder, with 999 when the category is
    // unknown, and ties break by numeric id.
    fun cmp(a: String, b: String): Int {
        if (a == "other") return 1
        if (b == "other") return -1
        val oa = byId[a.toIntOrNull() ?: 0]?.sortOrder ?: 999
        val ob = byId[b.toIntOrNull() ?: 0]?.sortOrder ?: 999
        if (oa != ob) return oa.compareTo(ob)
        return (a.toIntOrNull() ?: 0).compareTo(b.toIntOrNull() ?: 0)
    }
    val sorted = nonEmpty.sortedWith(Comparator { a, b -> cmp(a, b) })
    return sorted to raw
}

fun categoryLabel(key: String, categories: List<MallCategory>): String {
    if (key == "other") return "未分类"
    val cat = categories.associateBy { it.id }[key.toIntOrNull() ?: -1]
    return cat?.name ?: ("分类$key")
}

/** 门牌短摘要：优先详细地址，否则完整地址，超过 7 个字符截断。 */
internal fun compactDoorplate(addr: MallAddress?): String? {
    val raw =
        addr?.detailAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: addr?.fullAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
    // Keeps 7 characters, so "12345678" becomes "1234567...".
    return if (raw.length <= 7) raw else raw.take(7) + "..."
}
