/*
 * Lets the user compose a text post with up to nine images or videos and submit it. Media can come
 * from the document picker, the photo camera or a video recorder, and every source feeds its URIs
 * into appendMedia, which caps the list and redraws the preview rows. Camera captures first write
 * to a cache file exposed through a FileProvider URI, which is held in a pending field until the
 * result arrives. The selection and both pending URIs are saved to and restored from the instance
 * state bundle. Submitting validates the text and session, then passes the list to
 * PostUploadManager on the IO dispatcher, disabling the controls until it fails or the screen
 * finishes.
 */
package com.raltelor.raltelor.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import api.PostUploadManager
import api.UserSession
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.raltelor.raltelor.R
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class CreatePostActivity : AppCompatActivity() {

    private lateinit var contentInput: EditText
    private lateinit var previewContainer: LinearLayout
    private lateinit var emptyPreviewText: TextView
    private lateinit var selectMediaButton: MaterialButton
    private lateinit var submitButton: MaterialButton
    private lateinit var cancelButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Ordered list of chosen media URIs, used both for the preview rows and for the upload;
     * appendMedia only adds as many as fit under MAX_MEDIA_COUNT.
     */
    private val selectedMedia = mutableListOf<Uri>()

    /**
     * Cache-file URI handed to the camera app. It is set just before launching and cleared in the
     * matching callback, so a non-null value means a capture is outstanding.
     */
    private var pendingCameraImageUri: Uri? = null
    private var pendingCameraVideoUri: Uri? = null

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity is started. An empty result, such as a dismissed picker, changes
     * nothing.
     */
    private val mediaPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        appendMedia(uris)
    }

    /**
     * The camera writes into the URI passed at launch. The pending field is cleared whether or not
     * the capture succeeded, and only a successful capture is added.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraImageUri
        pendingCameraImageUri = null
        if (success && uri != null) {
            appendMedia(listOf(uri))
        }
    }

    /**
     * Video capture goes through a plain intent so that EXTRA_OUTPUT and the URI grant flags can
     * be set. The video is added only on RESULT_OK with a known pending URI.
     */
    private val captureVideoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = pendingCameraVideoUri
        pendingCameraVideoUri = null
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            appendMedia(listOf(uri))
        }
    }

    /**
     * After the permission dialog, this re-enters launchCameraForPhoto, which checks the count
     * limit and the permission again; a denial is silently dropped.
     */
    private val requestCameraPermissionForPhoto = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCameraForPhoto()
        }
    }

    private val requestCameraPermissionForVideo = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCameraForVideo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_post_composer)

        contentInput = findViewById(R.id.postContentInput)
        previewContainer = findViewById(R.id.postPreviewContainer)
        emptyPreviewText = findViewById(R.id.postPreviewEmpty)
        selectMediaButton = findViewById(R.id.postSelectMediaButton)
        submitButton = findViewById(R.id.postSubmitButton)
        cancelButton = findViewById(R.id.postCancelButton)
        progressBar = findViewById(R.id.postUploadProgress)

        selectMediaButton.setOnClickListener { showMediaSourcePicker() }
        submitButton.setOnClickListener { submitPost() }
        cancelButton.setOnClickListener { finish() }

        // State is restored before renderPreview so that a recreated screen immediately shows the
        // previously selected rows.
        restoreState(savedInstanceState)
        renderPreview()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // URIs are stored as strings because the bundle holds a string list. The pending URIs
        // matter when the activity is recreated while the camera app is in front, since the
        // launcher callback reads them after restoreState has run.
        outState.putStringArrayList(STATE_SELECTED_MEDIA, ArrayList(selectedMedia.map { it.toString() }))
        outState.putString(STATE_PENDING_IMAGE_URI, pendingCameraImageUri?.toString())
        outState.putString(STATE_PENDING_VIDEO_URI, pendingCameraVideoUri?.toString())
    }

    private fun renderPreview() {
        // Every row is rebuilt from scratch on each call, so any change to selectedMedia needs
        // only one call here to refresh the screen.
        previewContainer.removeAllViews()
        emptyPreviewText.visibility = if (selectedMedia.isEmpty()) View.VISIBLE else View.GONE
        selectMediaButton.text = if (selectedMedia.isEmpty()) {
            "选择图片/视频"
        } else {
            "继续添加媒体 (${selectedMedia.size}/9)"
        }

        selectedMedia.forEach { uri ->
            val itemView = layoutInflater.inflate(R.layout.item_post_media_preview, previewContainer, false)
            val thumb = itemView.findViewById<ImageView>(R.id.previewThumb)
            val videoBadge = itemView.findViewById<ImageView>(R.id.previewVideoBadge)
            val nameText = itemView.findViewById<TextView>(R.id.previewName)
            val metaText = itemView.findViewById<TextView>(R.id.previewMeta)

            // The type reported by the content resolver decides between video and image; an
            // unknown type becomes empty and is shown as an image.
            val mimeType = contentResolver.getType(uri).orEmpty()
            val isVideo = mimeType.startsWith("video/")
            nameText.text = queryDisplayName(uri)
            metaText.text = if (isVideo) "视频" else "图片"
            videoBadge.visibility = if (isVideo) View.VISIBLE else View.GONE

            if (isVideo) {
                // Thumbnail taken from the frame at 1 second (microseconds)
                Glide.with(this)
                    .load(uri)
                    .frame(1_000_000L)
                    .centerCrop()
                    .into(thumb)
            } else {
                Glide.with(this)
                    .load(uri)
                    .centerCrop()
                    .into(thumb)
            }

            previewContainer.addView(itemView)
        }
    }

    private fun appendMedia(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Example: with 7 selected and 5 picked, remainingSlots is 2, so the first two are kept
        // and the limit toast appears after the redraw.
        val remainingSlots = (MAX_MEDIA_COUNT - selectedMedia.size).coerceAtLeast(0)
        if (remainingSlots == 0) {
            Toast.makeText(this, "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        val acceptedUris = uris.take(remainingSlots)
        selectedMedia.addAll(acceptedUris)
        renderPreview()
        if (acceptedUris.size < uris.size) {
            Toast.makeText(this, "最多上传9个文件", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMediaSourcePicker() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_media_source_sheet, null)
        sheet.setContentView(view)

        view.findViewById<TextView>(R.id.actionTakePhoto).setOnClickListener {
            sheet.dismiss()
            launchCameraForPhoto()
        }
        view.findViewById<TextView>(R.id.actionTakeVideo).setOnClickListener {
            sheet.dismiss()
            launchCameraForVideo()
        }
        view.findViewById<TextView>(R.id.actionPickGallery).setOnClickListener {
            sheet.dismiss()
            // The document picker is filtered to images and videos; the count limit is enforced
            // afterwards in appendMedia, not by the picker.
            mediaPicker.launch(arrayOf("image/*", "video/*"))
        }
        sheet.show()
    }

    private fun launchCameraForPhoto() {
        // The limit is also checked here so the camera is not opened when nothing more could be
        // added.
        if (selectedMedia.size >= MAX_MEDIA_COUNT) {
            Toast.makeText(this, "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissionForPhoto.launch(Manifest.permission.CAMERA)
            return
        }
        // A timestamped name in cacheDir gives each capture its own file. The FileProvider
        // authority must match the one declared for the package.
        val outputFile = File(cacheDir, "camera_image_${System.currentTimeMillis()}.jpg")
        val outputUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", outputFile)
        pendingCameraImageUri = outputUri
        takePictureLauncher.launch(outputUri)
    }

    private fun launchCameraForVideo() {
        if (selectedMedia.size >= MAX_MEDIA_COUNT) {
            Toast.makeText(this, "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissionForVideo.launch(Manifest.permission.CAMERA)
            return
        }
        val outputFile = File(cacheDir, "camera_video_${System.currentTimeMillis()}.mp4")
        val outputUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", outputFile)
        pendingCameraVideoUri = outputUri
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no app handles video capture, the pending URI is reset so that no outstanding capture
        // is recorded.
        if (intent.resolveActivity(packageManager) == null) {
            pendingCameraVideoUri = null
            Toast.makeText(this, "当前设备无法录制视频", Toast.LENGTH_SHORT).show()
            return
        }
        captureVideoLauncher.launch(intent)
    }

    /**
     * Without a bundle the fields keep their initial values. Otherwise the saved list replaces the
     * current one, and a missing key yields an empty list.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return
        selectedMedia.clear()
        selectedMedia.addAll(
            savedInstanceState.getStringArrayList(STATE_SELECTED_MEDIA)
                ?.map(Uri::parse)
                .orEmpty()
        )
        pendingCameraImageUri = savedInstanceState.getString(STATE_PENDING_IMAGE_URI)?.let(Uri::parse)
        pendingCameraVideoUri = savedInstanceState.getString(STATE_PENDING_VIDEO_URI)?.let(Uri::parse)
    }

    private fun submitPost() {
        // Checks run in order: text, user id, session id, then count. The first one that fails
        // shows its toast and nothing is sent.
        val content = contentInput.text?.toString()?.trim().orEmpty()
        val userId = UserSession.getUserId()
        val sessionId = UserSession.getSessionId().orEmpty()

        if (content.isBlank()) {
            Toast.makeText(this, "请填写正文内容", Toast.LENGTH_SHORT).show()
            return
        }
        if (userId.isBlank()) {
            Toast.makeText(this, "请登录后发帖", Toast.LENGTH_SHORT).show()
            return
        }
        if (sessionId.isBlank()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedMedia.size > MAX_MEDIA_COUNT) {
            Toast.makeText(this, "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }

        // The buttons are disabled before launching so that a second tap cannot start another
        // upload while one is running.
        setUploading(true)
        lifecycleScope.launch {
            // The upload runs on the IO dispatcher and its result is handled back on the main
            // thread. lifecycleScope cancels the coroutine if the activity is destroyed.
            val uploadResult = withContext(Dispatchers.IO) {
                PostUploadManager.submitPost(
                    this@CreatePostActivity,
                    "",
                    content,
                    userId,
                    sessionId,
                    selectedMedia
                )
            }
            // On success, other screens are notified through UserSession, the returned message is
            // shown, and RESULT_OK is passed back to the caller.
            uploadResult.onSuccess { message ->
                UserSession.notifyPostChanged()
                Toast.makeText(this@CreatePostActivity, message, Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }.onFailure { error ->
                Toast.makeText(
                    this@CreatePostActivity,
                    error.message ?: "上传失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
                // Re-enabling the controls after a failure lets the user edit the post and try
                // again.
                setUploading(false)
            }
        }
    }

    private fun setUploading(uploading: Boolean) {
        progressBar.visibility = if (uploading) View.VISIBLE else View.GONE
        submitButton.isEnabled = !uploading
        selectMediaButton.isEnabled = !uploading
        cancelButton.isEnabled = !uploading
    }

    /**
     * Turns each URI into a temp file under the form field name "media": images are downscaled and
     * re-encoded, and other types are copied as they are. Every created file is appended to
     * tempFiles so the caller can delete them; an empty type gives a body with no content type.
     */
    private fun buildMultipartParts(uris: List<Uri>, tempFiles: MutableList<File>): List<MultipartBody.Part> {
        return uris.mapIndexed { index, uri ->
            val mimeType = contentResolver.getType(uri).orEmpty()
            val file = if (mimeType.startsWith("image/")) {
                createCompressedImageFile(uri, index)
            } else {
                copyUriToTempFile(uri, index, mimeType)
            }
            tempFiles += file
            val requestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            MultipartBody.Part.createFormData("media", file.name, requestBody)
        }
    }

    private fun createCompressedImageFile(uri: Uri, index: Int): File {
        // The first pass reads only the dimensions without allocating pixels. The stream is then
        // reopened for the real decode because the first one has been consumed.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }

        // Example: a 6400x6400 source gives a sampleSize of 4 and decodes to 1600x1600. If the
        // bounds pass fails, width and height stay -1, the sample size is 1, and the failing
        // second decode throws.
        val sampleSize = calculateSampleSize(options.outWidth, options.outHeight, 1600, 1600)
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw IllegalStateException("图片读取失败")

        // Timestamp plus index keeps names distinct when several files are created in the same
        // millisecond. The bitmap is recycled after writing because only the file is needed.
        val outputFile = File(cacheDir, "post_image_${System.currentTimeMillis()}_$index.jpg")
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        bitmap.recycle()
        return outputFile
    }

    private fun copyUriToTempFile(uri: Uri, index: Int, mimeType: String): File {
        // The extension comes from the MIME type, falling back to "bin" when the type is empty or
        // unknown.
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.lowercase(Locale.ROOT)
            ?: "bin"
        val outputFile = File(cacheDir, "post_media_${System.currentTimeMillis()}_$index.$extension")
        // use accepts a null stream, so checkNotNull inside it turns an unreadable URI into an
        // IllegalStateException.
        contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "文件读取失败" }
            outputFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return outputFile
    }

    // Largest power of two that keeps both dimensions at or above the requested size
    private fun calculateSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        // The loop works on half the dimensions, so the sample size doubles only while the next
        // halving stays at or above the requested size. Example: 4000x3000 with a 1600x1600
        // request gives 1, because 1500 is already below 1600; 6400x6400 gives 4.
        var sampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    private fun queryDisplayName(uri: Uri): String {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        // The early return inside use still closes the cursor. A null cursor, an empty result or a
        // missing column falls through to the URI's last path segment, and then to a fixed
        // placeholder.
        contentResolver.query(uri, projection, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex)
                }
            }
        }
        return uri.lastPathSegment ?: "未命名文件"
    }

    companion object {
        /**
         * This is the upper bound on attachments, shared by appendMedia, both camera launches and
         * submitPost. The preview button text and the toasts spell the number out separately, so
         * they need changing along with it.
         */
        private const val MAX_MEDIA_COUNT = 9
        /**
         * Bundle keys shared by onSaveInstanceState and restoreState.
         */
        private const val STATE_SELECTED_MEDIA = "selected_media"
        private const val STATE_PENDING_IMAGE_URI = "pending_image_uri"
        private const val STATE_PENDING_VIDEO_URI = "pending_video_uri"
    }
}
