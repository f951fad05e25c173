/*
 * Wraps calls on ApiPostsClient.service for posts, votes, comments, deletion and publishing,
 * turning each outcome into a Kotlin Result with unsuccessful HTTP codes, unsuccessful body flags
 * and thrown exceptions mapped to failures. Media upload runs in a chain. uploadMediaFiles runs
 * several files at once and calls uploadSingleFileToBos for each. That uploads the main file and
 * then an optional poster through uploadBinaryToBos. uploadBinaryToBos gets a signed URL from
 * getBosUploadUrl, which tries a primary endpoint and then a fallback, and PUTs the bytes with
 * bosUploadClient. addPost takes MediaLinkPayload lists like the one uploadMediaFiles returns, and
 * bosUploadClient is the only state kept across calls.
 */
package api

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object ApiPostsRepository {
    private const val TAG = "ApiPostsRepository"
    /**
     * The 10-minute write and read timeouts let a PUT of a large media file run long without
     * failing, while a connection that cannot be set up still fails after 30 seconds.
     */
    private val bosUploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    /**
     * 获取用户帖子列表
     */
    suspend fun getUserPosts(userId: String, page: Int = 1): Result<Pair<List<Post>, Int>> {
        // Success needs both an HTTP 2xx and a body with success == true; a null posts list
        // becomes an empty list and a null total_pages becomes 1, and network or parsing
        // exceptions become failures.
        return try {
            val response = ApiPostsClient.service.getUserPosts(userId, page)
            if (response.isSuccessful && response.body()?.success == true) {
                // The body cannot be null here, because success == true on the previous line
                // already required a non-null body.
                val data = response.body()!!
                Result.success(
                    Pair(
                        data.posts ?: emptyList(),
                        data.total_pages ?: 1
                    )
                )
            } else if (response.isSuccessful) {
                // This is a 2xx whose body lacks success == true, so the server message is used
                // when it is present.
                Result.failure(Exception(response.body()?.message ?: "接口错误"))
            } else {
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取用户点赞帖子列表
     */
    suspend fun getUserLikes(userId: String, page: Int = 1): Result<Pair<List<Post>, Int>> {
        // Follows the same branches and defaults as getUserPosts, but for the liked-posts
        // endpoint.
        return try {
            val response = ApiPostsClient.service.getUserLikes(userId, page)
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()!!
                Result.success(
                    Pair(
                        data.posts ?: emptyList(),
                        data.total_pages ?: 1
                    )
                )
            } else if (response.isSuccessful) {
                Result.failure(Exception(response.body()?.message ?: "接口错误"))
            } else {
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 帖子投票
     */
    suspend fun votePost(postId: Int, userId: String, value: Int): Result<Pair<Int, Int>> {
        return try {
            // The vote value is passed through unchanged; the server decides what values it
            // accepts.
            val response = ApiPostsClient.service.votePost(
                mapOf(
                    "user_id" to userId,
                    "target_type" to "post",
                    "target_id" to postId,
                    "value" to value
                )
            )
            val body = response.body()
            // Success needs status "success" plus both score and new_vote; for example, a 2xx body
            // with a null score skips the first two branches and fails with the body message.
            if (response.isSuccessful && body?.status == "success" && body.score != null && body.new_vote != null) {
                Result.success(Pair(body.score, body.new_vote))
            } else if (!response.isSuccessful) {
                Result.failure(Exception("网络错误 ${response.code()}"))
            } else {
                Result.failure(Exception(body?.message ?: "投票失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 评论投票
     */
    suspend fun voteComment(commentId: Int, userId: String, value: Int): Result<Pair<Int, Int>> {
        return try {
            // Comment votes go to the same votePost endpoint; only target_type "comment" tells
            // them apart from post votes.
            val response = ApiPostsClient.service.votePost(
                mapOf(
                    "user_id" to userId,
                    "target_type" to "comment",
                    "target_id" to commentId,
                    "value" to value
                )
            )
            val body = response.body()
            if (response.isSuccessful && body?.status == "success" && body.score != null && body.new_vote != null) {
                Result.success(Pair(body.score, body.new_vote))
            } else if (!response.isSuccessful) {
                Result.failure(Exception("网络错误 ${response.code()}"))
            } else {
                Result.failure(Exception(body?.message ?: "投票失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取帖子详情
     */
    suspend fun getPostDetail(postId: Int, userId: String?): Result<Post> {
        return try {
            // A blank user ID is sent as null, the same as having no user.
            val response = ApiPostsClient.service.getPostDetail(postId, userId?.takeIf { it.isNotBlank() })
            val body = response.body()
            when {
                response.isSuccessful && body?.success == true && body.post != null -> {
                    Result.success(body.post)
                }
                // A 404 is checked before the generic non-2xx branch so that deleted content gets
                // its own message; a valid 2xx body has already been handled by the first branch.
                response.code() == 404 -> {
                    Result.failure(Exception("该内容已删除"))
                }
                !response.isSuccessful -> {
                    Result.failure(Exception("网络错误 ${response.code()}"))
                }
                else -> {
                    Result.failure(Exception(body?.message ?: "获取帖子详情失败"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 删除帖子
     */
    suspend fun deletePost(userId: String, postId: Int): Result<Boolean> {
        return try {
            // A 2xx response yields success(true) or success(false) from the body flag; only
            // non-2xx codes and exceptions yield failure.
            val response = ApiPostsClient.service.deletePost(
                mapOf(
                    "user_id" to userId,
                    "post_id" to postId
                )
            )
            if (response.isSuccessful) {
                // A 2xx response still yields success(false) when the body is missing or lacks a
                // Boolean "success"; callers must check the value, not just isSuccess.
                val body = response.body()
                Result.success(body?.get("success") as? Boolean ?: false)
            } else {
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getBosUploadUrl(sessionId: String, filename: String): Result<BosUploadUrlResponse> {
        return try {
            // A blank session ID becomes null for both the primary and the fallback request.
            val normalizedSessionId = sessionId.takeIf { it.isNotBlank() }
            val primaryResponse = ApiPostsClient.service.getBosUploadUrlWithApind(normalizedSessionId, filename)
            // parseBosUploadResponse returns null for any non-2xx code or invalid body, and either
            // case triggers the fallback.
            val primarySuccess = parseBosUploadResponse(primaryResponse, "apind/bos/upload_url")
            if (primarySuccess != null) {
                Result.success(primarySuccess)
            } else {
                Log.w(TAG, "Primary BOS endpoint failed for filename=$filename, trying fallback /bos/upload_url")
                val fallbackResponse = ApiPostsClient.service.getBosUploadUrlDirect(normalizedSessionId, filename)
                val fallbackSuccess = parseBosUploadResponse(fallbackResponse, "bos/upload_url")
                if (fallbackSuccess != null) {
                    Result.success(fallbackSuccess)
                } else {
                    // Both endpoints failed, so a summary of each is joined into one failure
                    // message.
                    val primaryError = buildErrorSummary(primaryResponse, "apind/bos/upload_url")
                    val fallbackError = buildErrorSummary(fallbackResponse, "bos/upload_url")
                    Result.failure(Exception("获取上传授权失败。$primaryError；$fallbackError"))
                }
            }
        } catch (e: Exception) {
            // If the primary call throws, the fallback is never tried, because the exception goes
            // straight here.
            Log.e(TAG, "getBosUploadUrl failed for filename=$filename", e)
            Result.failure(e)
        }
    }

    /**
     * A body is accepted only when success is true and both upload_url and access_url are
     * non-blank; invalid 2xx bodies are logged here.
     */
    private fun parseBosUploadResponse(
        response: retrofit2.Response<BosUploadUrlResponse>,
        endpointTag: String
    ): BosUploadUrlResponse? {
        // HTTP 失败时不记录日志，交由 buildErrorSummary 汇总
        if (!response.isSuccessful) return null
        val body = response.body()
        return if (
            body?.success == true &&
            !body.upload_url.isNullOrBlank() &&
            !body.access_url.isNullOrBlank()
        ) {
            body
        } else {
            Log.w(
                TAG,
                "BOS endpoint $endpointTag returned invalid body: success=${body?.success}, message=${body?.message}"
            )
            null
        }
    }

    private fun buildErrorSummary(
        response: retrofit2.Response<BosUploadUrlResponse>,
        endpointTag: String
    ): String {
        val body = response.body()
        val message = body?.message?.takeIf { it.isNotBlank() }
        // 404, 405 and 401 get specific hints. Any other code, including a 200 with an invalid
        // body, shows the non-blank body message or otherwise "HTTP <code>".
        return when (response.code()) {
            404 -> "$endpointTag 返回 404，接口路径可能不对"
            405 -> "$endpointTag 返回 405，请检查请求方法是否为 POST"
            401 -> "$endpointTag 返回 401，请检查 session_id/x-session-id"
            else -> "$endpointTag 失败: ${message ?: "HTTP ${response.code()}"}"
        }
    }

    suspend fun uploadMediaFiles(
        sessionId: String,
        files: List<PreparedUploadFile>,
        onProgress: (Int) -> Unit = {}
    ): Result<List<MediaLinkPayload>> {
        // An empty list reports 95 and succeeds without any network call.
        if (files.isEmpty()) {
            onProgress(95)
            return Result.success(emptyList())
        }

        return try {
            // At most three uploads run at once, or fewer when there are fewer files; files is
            // non-empty here, so the permit count is at least 1.
            val semaphore = Semaphore(min(3, files.size))
            // Each file counts as at least 1 byte, and a poster adds at least 1 byte when present.
            // This keeps totalBytes above zero and lets empty files still move progress.
            val totalBytes = files.sumOf {
                it.localFile.length().coerceAtLeast(1L) + (it.posterLocalFile?.length()?.coerceAtLeast(1L) ?: 0L)
            }
            // Uploads finish on concurrent coroutines, so the running byte count is atomic.
            val uploadedBytes = AtomicLong(0)
            val uploadedList = coroutineScope {
                files.mapIndexed { index, file ->
                    async {
                        semaphore.acquire()
                        try {
                             // getOrThrow turns a failed upload into an exception that fails
                             // coroutineScope and cancels the sibling uploads, and the catch below
                             // turns that exception into a failure.
                             val uploadPayload = uploadSingleFileToBos(file, sessionId).getOrThrow()
                             val fileSize = file.localFile.length().coerceAtLeast(1L)
                             val posterSize = file.posterLocalFile?.length()?.coerceAtLeast(1L) ?: 0L
                             // Sizes are measured with the same rule used for totalBytes, so sent
                             // reaches totalBytes when every file is done.
                             val sent = uploadedBytes.addAndGet(fileSize + posterSize)
                             // Example: files of 100 and 300 bytes with no posters give a total of
                             // 400; if the 300-byte file finishes first, progress is 300/400*95 =
                             // 71.25, which rounds to 71. Progress never passes 95 here.
                             onProgress(((sent.toDouble() / totalBytes.toDouble()) * 95.0).roundToInt().coerceIn(0, 95))
                             // Each payload is paired with its input index so the output can be
                             // ordered.
                             index to uploadPayload
                         } finally {
                            semaphore.release()
                        }
                     }
                }.awaitAll()
            }
            // Reports 95 again once every upload has completed, however the rounding came out.
            onProgress(95)
            // The returned links follow the order of the files list, not the order the uploads
            // finished in.
            Result.success(uploadedList.sortedBy { it.first }.map { it.second })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun uploadSingleFileToBos(
        file: PreparedUploadFile,
        sessionId: String
    ): Result<MediaLinkPayload> {
        return try {
            // The main file is uploaded first. The poster is uploaded only when its name, file and
            // MIME type are all non-null, and a poster failure fails the whole item even though
            // the main file is already stored.
            val mediaUrl = uploadBinaryToBos(sessionId, file.uploadName, file.localFile, file.mimeType).getOrThrow()
            val posterUrl = if (
                file.posterUploadName != null &&
                file.posterLocalFile != null &&
                file.posterMimeType != null
            ) {
                uploadBinaryToBos(sessionId, file.posterUploadName, file.posterLocalFile, file.posterMimeType).getOrThrow()
            } else {
                null
            }
            Result.success(
                MediaLinkPayload(
                    url = mediaUrl,
                    type = file.mediaType,
                    poster_url = posterUrl
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun uploadBinaryToBos(
        sessionId: String,
        uploadName: String,
        localFile: File,
        mimeType: String
    ): Result<String> {
        return try {
            // Every binary, poster included, gets its own upload URL, using uploadName as the
            // filename.
            val tokenResult = getBosUploadUrl(sessionId, uploadName)
            if (tokenResult.isFailure) return Result.failure(tokenResult.exceptionOrNull()!!)
            val tokenData = tokenResult.getOrThrow()
            val uploadUrl = tokenData.upload_url ?: return Result.failure(Exception("获取上传地址失败"))
            val accessUrl = tokenData.access_url ?: return Result.failure(Exception("获取访问地址失败"))

            // The raw file bytes are sent with PUT; a MIME string that does not parse gives a body
            // with no media type.
            val request = Request.Builder()
                .url(uploadUrl)
                .put(localFile.asRequestBody(mimeType.toMediaTypeOrNull()))
                .build()

            // execute() blocks the current thread for the whole transfer, and use closes the
            // response in both branches.
            bosUploadClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The caller gets the access URL, not the URL the bytes were uploaded to.
                    Result.success(accessUrl)
                } else {
                    // The error message is the response body text when it is non-blank, otherwise
                    // the status code.
                    val bodyText = response.body?.string().orEmpty().ifBlank { null }
                    Result.failure(Exception(bodyText ?: "上传失败状态码: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addComment(postId: Int, userId: String?, content: String): Result<Boolean> {
        return try {
            // A null user ID is sent as an empty string.
            val response = ApiPostsClient.service.addComment(
                mapOf(
                    "post_id" to postId,
                    "user_id" to (userId ?: ""),
                    "content" to content
                )
            )
            // Any 2xx counts as success and the body is not read.
            if (response.isSuccessful) Result.success(true)
            else Result.failure(Exception("网络错误 ${response.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addReply(commentId: Int, userId: String?, content: String): Result<Boolean> {
        return try {
            // Behaves the same as addComment, but posts a reply under a comment.
            val response = ApiPostsClient.service.addReply(
                mapOf(
                    "comment_id" to commentId,
                    "user_id" to (userId ?: ""),
                    "content" to content
                )
            )
            if (response.isSuccessful) Result.success(true)
            else Result.failure(Exception("网络错误 ${response.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addPost(
        title: String,
        content: String,
        userId: String,
        sessionId: String,
        mediaLinks: List<MediaLinkPayload>
    ): Result<String> {
        return try {
            // A blank session ID is sent as null.
            val response = ApiPostsClient.service.submitPost(
                sessionId = sessionId.takeIf { it.isNotBlank() },
                body = AddPostRequest(
                    user_id = userId,
                    title = title,
                    content = content,
                    media_links = mediaLinks
                )
            )
            if (response.isSuccessful) {
                val body = response.body()
                // Both "success" and "pending" count as success, and the server message or a
                // default text is returned.
                if (body?.status == "success" || body?.status == "pending") {
                    Result.success(body.message ?: "发布成功")
                } else {
                    Result.failure(Exception(body?.message ?: "发布失败"))
                }
            } else {
                Result.failure(
                    Exception(
                        when (response.code()) {
                            // Only 401 gets a login-expired message; other non-2xx codes report
                            // the status code.
                            401 -> "登录已过期，请重新登录"
                            else -> "网络错误 ${response.code()}"
                        }
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
