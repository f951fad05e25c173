/*
 * Holds one merchant entry for a browse list, mapped from the same snake_case JSON keys as
 * MallMerchant but adding lat, lng and status and dropping phone and communityName.
 */
package api

import com.google.gson.annotations.SerializedName

/**
 * Everything except id is nullable, so readers must handle absent coordinates, rating or status;
 * id falls back to 0.
 */
data class MallMerchantBrowseItem(
    val id: Long = 0,
    val name: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    val notice: String? = null,
    val rating: Double? = null,
    @SerializedName("monthly_sales") val monthlySales: Int? = null,
    @SerializedName("min_order_amount") val minOrderAmount: Double? = null,
    @SerializedName("delivery_fee") val deliveryFee: Double? = null,
    @SerializedName("avg_delivery_minutes") val avgDeliveryMinutes: Int? = null,
    @SerializedName("business_hours") val businessHours: String? = null,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val status: String? = null
)
