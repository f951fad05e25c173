/*
 * One address record with a numeric id, contact details, region parts, street detail and a
 * ready-made full address.
 */
package api

import com.google.gson.annotations.SerializedName

data class MallAddress(
    val id: Long = 0,
    @SerializedName("contact_phone") val contactPhone: String? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    @SerializedName("detail_address") val detailAddress: String? = null,
    val tag: String? = null,
    @SerializedName("full_address") val fullAddress: String? = null,
    @SerializedName("is_default") val isDefault: Int? = null
)
