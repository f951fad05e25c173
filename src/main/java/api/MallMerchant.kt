/*
 * Holds one merchant's detail fields as read from JSON, with @SerializedName mapping snake_case
 * keys such as logo_url and delivery_fee onto camelCase properties.
 */
package api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; a key missing
 * from the JSON leaves id at 0 and any other field null.
 */
data class MallMerchant(
    val id: Long = 0,
    val name: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    val notice: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerializedName("community_name") val communityName: String? = null,
    @SerializedName("business_hours") val businessHours: String? = null,
    val rating: Double? = null,
    @SerializedName("monthly_sales") val monthlySales: Int? = null,
    @SerializedName("min_order_amount") val minOrderAmount: Double? = null,
    @SerializedName("delivery_fee") val deliveryFee: Double? = null,
    @SerializedName("avg_delivery_minutes") val avgDeliveryMinutes: Int? = null
)
