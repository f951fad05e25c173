package api

import java.io.File

/** A local file ready for upload, with optional poster details. */
data class PreparedUploadFile(
    val uploadName: String,
    val mimeType: String,
    val localFile: File,
    val mediaType: String,
    val posterUploadName: String? = null,
    val posterLocalFile: File? = null,
    val posterMimeType: String? = null
)
