/*
 * Describes a new address to send; SerializedName maps properties to Gson's snake_case keys.
 */
package api

import com.google.gson.annotations.SerializedName

/**
 * Phone and detail address are required; others are optional.
 */
data class CreateAddressBody(
    @SerializedName("contact_phone") val contactPhone: String,
    @SerializedName("detail_address") val detailAddress: String,
    @SerializedName("contact_name") val contactName: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val tag: String? = null,
    @SerializedName("is_default") val isDefault: Boolean = false
)
