/*
 * Wraps the comment service calls in Result values so callers never see exceptions. Anything
 * thrown, any non-2xx code and any unsuccessful body all become failures.
 */
package api

object ApiCommentsRepository {

    /**
     * 评论投票 — 对应服务器 vote API
     */
    suspend fun voteComment(commentId: Int, userId: String, value: Int): Result<Pair<Int, Int>> {
        return try {
            val resp = ApiCommentsClient.service.voteComment(mapOf(
                "user_id"     to userId,
                "target_type" to "comment",
                "target_id"   to commentId,
                "value"       to value
            ))
            if (resp.isSuccessful) {
                val score   = resp.body()?.score
                val newVote = resp.body()?.newVote
                // Success needs status exactly "success" and both fields present. For example, an
                // HTTP 200 with status "success" but a null score still fails, using the server
                // message or the default text.
                if (resp.body()?.status == "success" && score != null && newVote != null) {
                    Result.success(score to newVote)
                } else {
                    Result.failure(Exception(resp.body()?.message ?: "评论投票失败"))
                }
            } else {
                Result.failure(Exception("网络错误 ${resp.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 删除评论
     */
    suspend fun deleteComment(userId: String, commentId: Int): Result<Boolean> {
        return try {
            val resp = ApiCommentsClient.service.deleteComment(mapOf(
                "user_id"    to userId,
                "comment_id" to commentId
            ))
            if (resp.isSuccessful) {
                // An HTTP success with no body or a null success field yields success(false), not
                // a failure.
                Result.success(resp.body()?.success ?: false)
            } else {
                Result.failure(Exception("网络错误 ${resp.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
