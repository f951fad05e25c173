/*
 * Returns the fragment's processImage bytes for the stored Uri when invoked; the result may be
 * null.
 */
package com.raltelor.raltelor.ui

import android.net.Uri

internal class InfoFragmentUploadAvatarImageData(
    private val fragment: InfoFragment,
    private val uri: Uri
) : () -> ByteArray? {
    override fun invoke(): ByteArray? {
        return fragment.processImage(uri, 300)
    }
}
