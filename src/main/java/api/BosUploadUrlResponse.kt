/*
 * Upload URL reply; every field is nullable and named exactly as its JSON key.
 */
package api

data class BosUploadUrlResponse(
    val success: Boolean?,
    val upload_url: String?,
    val access_url: String?,
    val message: String?,
)
