package api

import com.google.gson.annotations.SerializedName

/**
 * Sent as "payment_method"; falls back to "mock" when no method is passed.
 */
data class PayRequest(
    @SerializedName("payment_method") val paymentMethod: String = "mock"
)
