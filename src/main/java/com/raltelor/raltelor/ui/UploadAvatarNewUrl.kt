/*
 * Passes the image bytes to fragment.uploadAvatar and returns its result, which may be null.
 */
package com.raltelor.raltelor.ui

// 上传头像并返回新 URL
suspend fun uploadAvatarNewUrl(fragment: InfoFragment, imageData: ByteArray): String? {
    return fragment.uploadAvatar(imageData)
}
