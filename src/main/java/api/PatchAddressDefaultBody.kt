package api

import com.google.gson.annotations.SerializedName

/**
 * Sent as "is_default"; a no-argument instance asks to make the address default.
 */
data class PatchAddressDefaultBody(
    @SerializedName("is_default") val isDefault: Boolean = true
)
