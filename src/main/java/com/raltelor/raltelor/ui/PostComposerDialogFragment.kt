/*
 * Lets the user write a post, attach up to nine images or videos from a document picker or the
 * camera, and submit it through PostUploadManager. Every media source ends in appendMedia, which
 * caps and adds URIs to selectedMedia and redraws the preview list, so the cap holds for each
 * source. Camera launches first store the target URI in a pending field, and their result
 * callbacks read and clear it, so that URI survives a saved and restored instance. restoreState
 * runs in onCreate, before onCreateView first calls renderPreview. Submission runs the upload on
 * the IO dispatcher and either dismisses the dialog or unlocks the controls again.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import api.PostUploadManager
import api.UserSession
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.raltelor.raltelor.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream

class PostComposerDialogFragment : DialogFragment() {

    /**
     * Ordered content URIs attached so far. appendMedia keeps this at MAX_MEDIA_COUNT or fewer,
     * and restoreState refills it after recreation.
     */
    private val selectedMedia = mutableListOf<Uri>()
    /**
     * Set just before the camera is launched and cleared in the result callback, so a returning
     * result knows which cache-file URI to attach.
     */
    private var pendingCameraImageUri: Uri? = null
    private var pendingCameraVideoUri: Uri? = null

    private lateinit var contentInput: EditText
    private lateinit var previewContainer: LinearLayout
    private lateinit var emptyPreviewText: TextView
    private lateinit var selectMediaButton: MaterialButton
    private lateinit var submitButton: MaterialButton
    private lateinit var cancelButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * The result launchers are field initializers because AndroidX requires
     * registerForActivityResult before the fragment reaches CREATED. Calling it later, from a
     * click handler for example, would throw.
     */
    private val mediaPicker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) {
            return@registerForActivityResult
        }
        appendMedia(uris)
    }
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraImageUri
        // Cleared before checking success, so a cancelled capture does not leave a stale URI
        // behind for the next result.
        pendingCameraImageUri = null
        if (success && uri != null) {
            appendMedia(listOf(uri))
        }
    }
    private val captureVideoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = pendingCameraVideoUri
        pendingCameraVideoUri = null
        // The capture app writes into the URI passed as EXTRA_OUTPUT rather than returning data,
        // so only RESULT_OK plus the stored URI is needed.
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            appendMedia(listOf(uri))
        }
    }
    /**
     * After a grant, the flow goes back through launchCameraForPhoto, which checks the media limit
     * and permission again before opening the camera. A denial does nothing.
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
        setStyle(STYLE_NORMAL, R.style.FullScreenPostDialogTheme)
        // Restoring here, before onCreateView, means the first renderPreview already shows the
        // media that was selected before recreation.
        restoreState(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_post_composer, container, false)
        contentInput = view.findViewById(R.id.postContentInput)
        previewContainer = view.findViewById(R.id.postPreviewContainer)
        emptyPreviewText = view.findViewById(R.id.postPreviewEmpty)
        selectMediaButton = view.findViewById(R.id.postSelectMediaButton)
        submitButton = view.findViewById(R.id.postSubmitButton)
        cancelButton = view.findViewById(R.id.postCancelButton)
        progressBar = view.findViewById(R.id.postUploadProgress)

        selectMediaButton.setOnClickListener {
            showMediaSourcePicker()
        }
        submitButton.setOnClickListener {
            submitPost()
        }
        cancelButton.setOnClickListener {
            // Uses the state-loss variant so the dismiss does not throw if it runs after the host
            // has saved its state.
            dismissAllowingStateLoss()
        }

        // Draws the current selection, which may be non-empty after restoreState.
        renderPreview()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // URIs are stored as strings because the bundle has no list-of-Uri helper used here.
        // restoreState parses them back in the same order.
        outState.putStringArrayList(STATE_SELECTED_MEDIA, ArrayList(selectedMedia.map(Uri::toString)))
        outState.putString(STATE_PENDING_IMAGE_URI, pendingCameraImageUri?.toString())
        outState.putString(STATE_PENDING_VIDEO_URI, pendingCameraVideoUri?.toString())
    }

    private fun renderPreview() {
        // Rebuilds the whole list on every call rather than diffing, so each change to
        // selectedMedia must be followed by a call here.
        previewContainer.removeAllViews()
        emptyPreviewText.isVisible = selectedMedia.isEmpty()
        selectMediaButton.text = if (selectedMedia.isEmpty()) {
            "选择图片/视频"
        } else {
            "继续添加媒体 (${selectedMedia.size}/${MAX_MEDIA_COUNT})"
        }

        val inflater = LayoutInflater.from(requireContext())
        selectedMedia.forEach { uri ->
            val itemView = inflater.inflate(R.layout.item_post_media_preview, previewContainer, false)
            val previewThumb = itemView.findViewById<ImageView>(R.id.previewThumb)
            val previewVideoBadge = itemView.findViewById<ImageView>(R.id.previewVideoBadge)
            val previewName = itemView.findViewById<TextView>(R.id.previewName)
            val previewMeta = itemView.findViewById<TextView>(R.id.previewMeta)

            // A null MIME type from the resolver becomes empty. That case is then treated as an
            // image in both the label and the thumbnail path.
            val mimeType = requireContext().contentResolver.getType(uri).orEmpty()
            val displayName = queryDisplayName(uri)
            val isVideo = mimeType.startsWith("video/")

            previewName.text = displayName
            previewMeta.text = if (isVideo) "视频" else "图片"
            previewVideoBadge.isVisible = isVideo

            if (isVideo) {
                Glide.with(this)
                    .load(uri)
                    .frame(1_000_000)
                    .centerCrop()
                    .into(previewThumb)
            } else {
                Glide.with(this)
                    .load(uri)
                    .centerCrop()
                    .into(previewThumb)
            }

            previewContainer.addView(itemView)
        }
    }

    private fun appendMedia(uris: List<Uri>) {
        if (uris.isEmpty()) {
            return
        }
        // How many more items fit. The coerceAtLeast keeps this from going negative if the list
        // was somehow over the limit.
        val remaining = (MAX_MEDIA_COUNT - selectedMedia.size).coerceAtLeast(0)
        if (remaining == 0) {
            Toast.makeText(requireContext(), "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        // Keeps the first items in picker order. For example, with 7 already selected and 4
        // picked, remaining is 2, so the first two are added and the limit toast is shown.
        val acceptedUris = uris.take(remaining)
        selectedMedia += acceptedUris
        renderPreview()
        if (acceptedUris.size < uris.size) {
            Toast.makeText(requireContext(), "最多上传9个文件", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMediaSourcePicker() {
        val sheet = BottomSheetDialog(requireContext())
        // Inflated with a null parent because the bottom sheet supplies its own container in
        // setContentView.
        val sheetView = layoutInflater.inflate(R.layout.dialog_media_source_sheet, null)
        sheet.setContentView(sheetView)

        sheetView.findViewById<TextView>(R.id.actionTakePhoto).setOnClickListener {
            sheet.dismiss()
            launchCameraForPhoto()
        }
        sheetView.findViewById<TextView>(R.id.actionTakeVideo).setOnClickListener {
            sheet.dismiss()
            launchCameraForVideo()
        }
        sheetView.findViewById<TextView>(R.id.actionPickGallery).setOnClickListener {
            sheet.dismiss()
            // Filters the system document picker to images and videos. The result arrives in
            // mediaPicker.
            mediaPicker.launch(arrayOf("image/*", "video/*"))
        }
        sheet.show()
    }

    private fun launchCameraForPhoto() {
        // Checked before asking for permission or creating a file, so a full selection never opens
        // the camera.
        if (selectedMedia.size >= MAX_MEDIA_COUNT) {
            Toast.makeText(requireContext(), "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        val context = requireContext()
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasCameraPermission) {
            requestCameraPermissionForPhoto.launch(Manifest.permission.CAMERA)
            return
        }
        // The file lives in the cache directory, and its timestamped name keeps each capture from
        // overwriting an earlier one. FileProvider exposes it as a content URI the camera app can
        // write to.
        val photoFile = File(
            context.cacheDir,
            "camera_image_${System.currentTimeMillis()}.jpg"
        )
        val photoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
        // Must be stored before launching, because the result callback receives only a success
        // flag and not the URI.
        pendingCameraImageUri = photoUri
        takePictureLauncher.launch(photoUri)
    }

    private fun launchCameraForVideo() {
        if (selectedMedia.size >= MAX_MEDIA_COUNT) {
            Toast.makeText(requireContext(), "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }
        val context = requireContext()
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasCameraPermission) {
            requestCameraPermissionForVideo.launch(Manifest.permission.CAMERA)
            return
        }
        val videoFile = File(
            context.cacheDir,
            "camera_video_${System.currentTimeMillis()}.mp4"
        )
        val videoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            videoFile
        )
        pendingCameraVideoUri = videoUri
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
            // The capture app needs write access to store the video and read access is granted
            // along with it.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // No app handles video capture here, so the pending URI is cleared and a toast is shown
        // instead of launching an intent that would fail.
        if (intent.resolveActivity(context.packageManager) == null) {
            pendingCameraVideoUri = null
            Toast.makeText(context, "当前设备无法录制视频", Toast.LENGTH_SHORT).show()
            return
        }
        captureVideoLauncher.launch(intent)
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            return
        }
        val restoredUris = savedInstanceState.getStringArrayList(STATE_SELECTED_MEDIA)
            ?.map(Uri::parse)
            .orEmpty()
        // Clears first so a repeated restore replaces the selection rather than adding to it.
        selectedMedia.clear()
        selectedMedia += restoredUris
        pendingCameraImageUri = savedInstanceState.getString(STATE_PENDING_IMAGE_URI)?.let(Uri::parse)
        pendingCameraVideoUri = savedInstanceState.getString(STATE_PENDING_VIDEO_URI)?.let(Uri::parse)
    }

    private fun submitPost() {
        val content = contentInput.text?.toString()?.trim().orEmpty()
        val userId = UserSession.getUserId()
        val sessionId = UserSession.getSessionId().orEmpty()

        // Checks run in this order: text, then user id, then session, then media count. Only the
        // first failure is reported.
        if (content.isBlank()) {
            Toast.makeText(requireContext(), "请填写正文内容", Toast.LENGTH_SHORT).show()
            return
        }
        if (userId.isBlank()) {
            Toast.makeText(requireContext(), "请登录后发帖", Toast.LENGTH_SHORT).show()
            return
        }
        if (sessionId.isBlank()) {
            Toast.makeText(requireContext(), "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedMedia.size > MAX_MEDIA_COUNT) {
            Toast.makeText(requireContext(), "最多上传9个文件", Toast.LENGTH_SHORT).show()
            return
        }

        // Disables the controls before the coroutine starts so a second tap cannot begin a
        // parallel upload.
        setUploading(true)
        // Scoped to the view lifecycle, so the coroutine is cancelled if the dialog's view is
        // destroyed during the upload.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                PostUploadManager.submitPost(
                    requireContext(),
                    "",
                    content,
                    userId,
                    sessionId,
                    selectedMedia
                )
            }

            result.onSuccess { message ->
                val context = context ?: return@onSuccess
                // Notifies other screens through UserSession that a post was created.
                UserSession.notifyPostChanged()
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            }.onFailure { error ->
                val context = context ?: return@onFailure
                Toast.makeText(
                    context,
                    error.message ?: "上传失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
                // Only the failure path re-enables the controls. On success the dialog is
                // dismissed instead.
                setUploading(false)
            }
        }
    }

    private fun setUploading(uploading: Boolean) {
        progressBar.isVisible = uploading
        submitButton.isEnabled = !uploading
        selectMediaButton.isEnabled = !uploading
        cancelButton.isEnabled = !uploading
    }

    /**
     * Builds one "media" form part per URI. Each created temp file is also added to the caller's
     * tempFiles list so the caller can remove them later. Images are re-encoded to JPEG, and
     * everything else is copied byte for byte.
     */
    private fun buildMultipartParts(uris: List<Uri>, tempFiles: MutableList<File>): List<MultipartBody.Part> {
        return uris.mapIndexed { index, uri ->
            val mimeType = requireContext().contentResolver.getType(uri).orEmpty()
            val tempFile = if (mimeType.startsWith("image/")) {
                createCompressedImageFile(uri, index)
            } else {
                copyUriToTempFile(uri, index, mimeType)
            }
            tempFiles += tempFile
            // An empty or unparseable MIME type gives a null media type, so the part is sent
            // without a content type.
            val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
            MultipartBody.Part.createFormData(
                name = "media",
                filename = tempFile.name,
                body = requestBody
            )
        }
    }

    private fun createCompressedImageFile(uri: Uri, index: Int): File {
        // The first pass reads only the dimensions, because a stream cannot be rewound. The second
        // decode therefore opens the URI again.
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        requireContext().contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, boundsOptions)
        }

        val sampleSize = calculateSampleSize(
            width = boundsOptions.outWidth,
            height = boundsOptions.outHeight,
            reqWidth = 1600,
            reqHeight = 1600
        )
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // Throws IllegalStateException if the stream cannot be opened or the bitmap cannot be
        // decoded.
        val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        } ?: error("图片读取失败")

        // The index is part of the name so files made in the same millisecond within one batch
        // stay distinct.
        val file = File(requireContext().cacheDir, "post_image_${System.currentTimeMillis()}_$index.jpg")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        // Frees the decoded pixels as soon as the JPEG has been written.
        bitmap.recycle()
        return file
    }

    private fun copyUriToTempFile(uri: Uri, index: Int, mimeType: String): File {
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            ?.lowercase()
            ?: "bin"
        val file = File(requireContext().cacheDir, "post_media_${System.currentTimeMillis()}_$index.$extension")
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        } ?: error("文件读取失败")
        return file
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * size. For 4000x4000 and 1600: 2000/1 fits, so the size becomes 2, then 2000/2 is 1000 and
     * the loop stops, so 2 is returned and a 2000x2000 bitmap is decoded. For 3000x2000 the half
     * height of 1000 is already below 1600, so the result is 1.
     */
    private fun calculateSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        // If the bounds decode failed, the dimensions are -1, this test is false, and the
        // full-size decode with a sample size of 1 is used.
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
        val cursor = requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    // Returns straight out of use, which still closes the cursor.
                    return it.getString(index)
                }
            }
        }
        // Used when the provider gives no row or no name column. It falls back to the last path
        // segment, and then to a fixed placeholder.
        return uri.lastPathSegment ?: "未命名文件"
    }

    companion object {
        /**
         * The toast messages state this limit as the literal 9, so they must be changed together
         * with this value.
         */
        private const val MAX_MEDIA_COUNT = 9
        private const val TAG = "PostComposerDialog"
        private const val STATE_SELECTED_MEDIA = "selected_media"
        private const val STATE_PENDING_IMAGE_URI = "pending_image_uri"
        private const val STATE_PENDING_VIDEO_URI = "pending_video_uri"

        fun show(host: FragmentActivity) {
            // Does nothing if a dialog with this tag is already attached, so repeated taps do not
            // stack composers.
            if (host.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            PostComposerDialogFragment().show(host.supportFragmentManager, TAG)
        }
    }
}
