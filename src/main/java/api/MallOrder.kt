/*
 * Order summary read from JSON, where SerializedName binds snake_case keys such as merchant_id to
 * camelCase properties.
 */
package api

import com.google.gson.annotations.SerializedName

data class MallOrder(
    val id: Long? = null,
    @SerializedName("merchant_id") val merchantId: Long? = null,
    @SerializedName("merchant_name") val merchantName: String? = null,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("delivery_fee") val deliveryFee: Double? = null,
    val status: String? = null,
    @SerializedName("contact_phone") val contactPhone: String? = null,
    @SerializedName("address_text") val addressText: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("paid_at") val paidAt: String? = null
)
