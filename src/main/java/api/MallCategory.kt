/*
 * Describes one mall category, mapping snake_case JSON keys onto parentId and sortOrder.
 */
package api

import com.google.gson.annotations.SerializedName

data class MallCategory(
    val id: Int = 0,
    @SerializedName("parent_id") val parentId: Int? = null,
    val name: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0
)
