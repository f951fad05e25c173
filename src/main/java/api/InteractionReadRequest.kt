/*
 * Request body naming notifications to mark read, by ids, group_type or the mark_all flag.
 */
package api

import com.google.gson.annotations.SerializedName

data class InteractionReadRequest(
    val ids: List<Long>? = null,
    @SerializedName("group_type") val groupType: String? = null,
    @SerializedName("mark_all") val markAll: Boolean = false
)
