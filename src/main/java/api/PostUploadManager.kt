/*
 * Turns a list of picked media into temporary files in the cache directory, uploads them, then
 * creates a post that links to the uploaded media. submitPost runs on the IO dispatcher and
 * prepares each Uri in order: decodable images are re-encoded as size-bounded JPEGs, and any other
 * file is copied raw with an optional JPEG poster frame. The prepared files go to
 * ApiPostsRepository.uploadMediaFiles, and the returned URLs go to addPost. Every temporary file
 * is tracked in one list and deleted in submitPost's finally block, so callers never clean up.
 */
package api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PostUploadManager {

    /**
     * Images are bounded to 1280 px on their longest side and aimed at 600 KiB, while posters are
     * bounded to 1080 px and 400 KiB. Both byte targets are best effort, because the quality loops
     * stop at a floor.
     */
    private const val MAX_IMAGE_SIDE = 1280
    private const val MAX_IMAGE_BYTES = 600 * 1024
    private const val VIDEO_POSTER_SIDE = 1080
    private const val VIDEO_POSTER_BYTES = 400 * 1024

    suspend fun submitPost(
        context: Context,
        title: String,
        content: String,
        userId: String,
        sessionId: String,
        mediaUris: List<Uri>,
        onProgress: (Int) -> Unit = {},
    ): Result<String> = withContext(Dispatchers.IO) {
        // Files are added as each Uri is prepared. If the third Uri throws, the copies made for
        // the first two are still deleted in finally.
        val localFiles = mutableListOf<File>()
        try {
            // Progress starts at 0, takes intermediate values only from uploadMediaFiles, and
            // reaches 100 only after addPost succeeds.
            onProgress(0)
            val uploadFiles = mediaUris.mapIndexed { index, uri ->
                prepareUploadFile(
                    context = context,
                    uri = uri,
                    index = index,
                ).also { prepared ->
                    localFiles += prepared.localFile
                    prepared.posterLocalFile?.let { poster ->
                        localFiles += poster
                    }
                }
            }

            // On upload failure, returning early from withContext skips addPost, but the finally
            // block still deletes the temporary files.
            val mediaUrls = ApiPostsRepository.uploadMediaFiles(
                sessionId = sessionId,
                files = uploadFiles,
                onProgress = onProgress,
            ).getOrElse { error ->
                return@withContext Result.failure(error)
            }

            // addPost's Result is the lambda's last expression, so it becomes submitPost's result
            // unchanged.
            ApiPostsRepository.addPost(
                title = title,
                content = content,
                userId = userId,
                sessionId = sessionId,
                mediaLinks = mediaUrls,
            ).onSuccess {
                onProgress(100)
            }
        } catch (e: Exception) {
            // A media file that cannot be read or copied fails the post like any upload error.
            Result.failure(e)
        } finally {
            // Temporary copies are always removed, whatever the outcome
            localFiles.forEach { file ->
                runCatching { file.delete() }
            }
        }
    }

    /**
     * If re-encoding an image throws, the image is still sent, as a raw copy labelled "image".
     * Every non-image, including an empty MIME type, is labelled "video".
     */
    private fun prepareUploadFile(
        context: Context,
        uri: Uri,
        index: Int,
    ): PreparedUploadFile {
        val displayName = queryDisplayName(context, uri)
        val mimeType = queryMimeType(context, uri, displayName)
        // queryMimeType returns "" when nothing matches, which makes isImage false.
        val isImage = mimeType.startsWith("image/")
        if (isImage) {
            val imageFile = runCatching {
                createCompressedImageFile(context, uri, index)
            }.getOrNull()
            if (imageFile != null) {
                return PreparedUploadFile(
                    uploadName = buildUploadName(displayName, forcedExtension = "jpg"),
                    mimeType = "image/jpeg",
                    localFile = imageFile,
                    mediaType = "image",
                )
            }
        }
        // Fall back to the raw file, with a poster frame when one can be extracted
        val sourceFile = copyUriToTempFile(context, uri, index, displayName, mimeType)
        // A poster is attempted for every file that reaches this fallback, images included. Any
        // failure leaves it null instead of failing the post.
        val posterFile = runCatching { createVideoPosterFile(context, uri, index) }.getOrNull()
        return PreparedUploadFile(
            uploadName = buildUploadName(displayName),
            mimeType = mimeType.ifBlank { "application/octet-stream" },
            localFile = sourceFile,
            mediaType = if (isImage) "image" else "video",
            posterUploadName = posterFile?.let {
                // The poster name is built from the source's base name, so "clip.mp4" becomes
                // "clip.jpg". A name without a dot is kept whole.
                buildUploadName(displayName.substringBeforeLast('.', displayName), forcedExtension = "jpg")
            },
            posterLocalFile = posterFile,
            posterMimeType = posterFile?.let { "image/jpeg" },
        )
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes at a
     * power-of-two sample size so a large photo is never fully loaded.
     */
    private fun createCompressedImageFile(
        context: Context,
        uri: Uri,
        index: Int,
    ): File {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }

        // If the bounds pass failed, the dimensions are non-positive and the sample size falls
        // back to 1. For a 4000x3000 photo the sample size is 2, so decoding yields 2000x1500.
        val sampleSize = calculateSampleSize(
            width = bounds.outWidth,
            height = bounds.outHeight,
            reqWidth = MAX_IMAGE_SIDE,
            reqHeight = MAX_IMAGE_SIDE,
        )

        val decoded = resolver.openInputStream(uri)?.use { input ->
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("图片读取失败")

        val scaled = scaleBitmapIfNeeded(decoded, MAX_IMAGE_SIDE)
        // The bitmap is recycled only when scaling made a new one. Otherwise decoded is the bitmap
        // about to be compressed.
        if (scaled !== decoded) {
            decoded.recycle()
        }

        // Quality steps 82, 77, and so on down to 42, so there are at most nine encodings. The
        // last output is written even if it is still over the limit.
        var quality = 82
        var output = compressJpeg(scaled, quality)
        while (output.size > MAX_IMAGE_BYTES && quality > 45) {
            quality -= 5
            output = compressJpeg(scaled, quality)
        }

        // The timestamp and list index keep file names distinct within one submission.
        val file = File(context.cacheDir, "post_image_${System.currentTimeMillis()}_$index.jpg")
        FileOutputStream(file).use { stream ->
            stream.write(output)
        }
        scaled.recycle()
        return file
    }

    private fun createVideoPosterFile(
        context: Context,
        uri: Uri,
        index: Int,
    ): File {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)

            // Tries the sync frame nearest one second in, given in microseconds. If that yields
            // nothing, time -1 lets the retriever pick any frame.
            val decoded = retriever.getFrameAtTime(
                1_000_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: retriever.getFrameAtTime(-1L)
            ?: error("视频封面提取失败")

            val scaled = scaleBitmapIfNeeded(decoded, VIDEO_POSTER_SIDE)
            if (scaled !== decoded) {
                decoded.recycle()
            }

            var quality = 85
            var output = compressJpeg(scaled, quality)
            // Quality steps 85, 80, and so on down to 60, then stops.
            while (output.size > VIDEO_POSTER_BYTES && quality > 60) {
                quality -= 5
                output = compressJpeg(scaled, quality)
            }

            val posterFile = File(
                context.cacheDir,
                "post_video_poster_${System.currentTimeMillis()}_$index.jpg",
            )
            FileOutputStream(posterFile).use { stream ->
                stream.write(output)
            }
            scaled.recycle()
            return posterFile
        } finally {
            // Release errors are swallowed so they cannot replace the poster result or the
            // exception already thrown.
            runCatching { retriever.release() }
        }
    }

    private fun copyUriToTempFile(
        context: Context,
        uri: Uri,
        index: Int,
        displayName: String,
        mimeType: String,
    ): File {
        // The extension comes from the display name, or else from the MIME type, and finally
        // defaults to "bin".
        val extension = queryExtension(displayName, mimeType)
        val localFile = File(context.cacheDir, "post_media_${System.currentTimeMillis()}_$index.$extension")
        try {
            // A null stream raises an error that is caught below, so the caller sees an exception
            // rather than an empty file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                localFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: error("文件读取失败")
        } catch (e: Exception) {
            // A copy that fails midway leaves no partial file behind.
            localFile.delete()
            throw e
        }
        return localFile
    }

    /**
     * Preserves the aspect ratio, so a 1920x1080 frame with maxSide 1080 becomes 1080x607.
     * coerceAtLeast keeps a very thin side from reaching 0 pixels.
     */
    private fun scaleBitmapIfNeeded(
        bitmap: Bitmap,
        maxSide: Int,
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val largestSide = maxOf(width, height)
        if (largestSide <= maxSide) return bitmap
        val scale = maxSide.toFloat() / largestSide.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun compressJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, still reach the target, so
     * the sampled image stays at least the target size on both sides.
     */
    private fun calculateSampleSize(
        width: Int,
        height: Int,
        reqWidth: Int,
        reqHeight: Int,
    ): Int {
        if (width <= 0 || height <= 0) return 1
        var sampleSize = 1
        // Only one side needs to exceed the target to enter here, but the loop needs both. So
        // 3000x800 keeps a sample size of 1 and is left for scaleBitmapIfNeeded to shrink.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    /**
     * The provider's display name wins. Otherwise the last path segment is used, and "media"
     * covers a Uri without one.
     */
    private fun queryDisplayName(
        context: Context,
        uri: Uri,
    ): String {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    return cursor.getString(index)
                }
            }
        }
        return uri.lastPathSegment ?: "media"
    }

    private fun queryMimeType(
        context: Context,
        uri: Uri,
        displayName: String,
    ): String {
        // The resolver's type is trusted first. The name-based guessing below runs only when it is
        // null or blank.
        context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() }?.let { return it }
        val candidateExtension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val urlExtension = MimeTypeMap.getFileExtensionFromUrl(displayName).lowercase(Locale.ROOT)
        // A dotted suffix of 2 to 5 characters is preferred, so "photo.HEIC" gives "heic".
        // Otherwise the extension comes from the name read as a URL.
        val extension = if (candidateExtension.length in 2..5) candidateExtension else urlExtension
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension)
            ?.takeIf { it.isNotBlank() }
            ?: when {
                // A URI string containing "/images/" is taken as JPEG without being opened. Only
                // other URIs pay for the decode check.
                uri.toString().contains("/images/") -> "image/jpeg"
                isDecodableAsImage(context, uri) -> "image/jpeg"
                else -> ""
            }
    }

    /**
     * Reads only the bounds, so no pixels are allocated. Any exception, or a missing stream,
     * counts as not an image.
     */
    private fun isDecodableAsImage(
        context: Context,
        uri: Uri,
    ): Boolean {
        return runCatching {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            options.outWidth > 0 && options.outHeight > 0
        }.getOrDefault(false)
    }

    private fun queryExtension(
        displayName: String,
        mimeType: String,
    ): String {
        val displayExtension = displayName.substringAfterLast('.', "")
        return when {
            displayExtension.isNotBlank() -> displayExtension.lowercase(Locale.ROOT)
            else -> MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.lowercase(Locale.ROOT)
                ?: "bin"
        }
    }

    private fun buildUploadName(
        displayName: String,
        forcedExtension: String? = null,
    ): String {
        // Each character outside ASCII letters, digits, dot, underscore and hyphen becomes "_", so
        // "my photo.PNG" ends as "my_photo.png", and forcing "jpg" gives "my_photo.jpg".
        val safeName = displayName
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "media" }
        val baseName = safeName.substringBeforeLast('.', safeName)
        val extension = forcedExtension ?: safeName.substringAfterLast('.', "")
        return if (extension.isBlank()) {
            baseName
        } else {
            "$baseName.${extension.lowercase(Locale.ROOT)}"
        }
    }
}
