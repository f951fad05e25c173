/*
 * Checkout payload; every field defaults to null, with snake_case keys set by Gson annotations.
 */
package api

import com.google.gson.annotations.SerializedName

data class CheckoutRequest(
    @SerializedName("address_id") val addressId: Long? = null,
    @SerializedName("contact_phone") val contactPhone: String? = null,
    @SerializedName("address_text") val addressText: String? = null,
)
