/*
 * Declares two POST endpoints that take free-form JSON maps. @JvmSuppressWildcards keeps
 * Map<String, Any> free of Java wildcard types, so Retrofit accepts the parameter types.
 */
package api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

@JvmSuppressWildcards
interface ApiCommentsService {

    @POST("vote")
    suspend fun voteComment(@Body body: Map<String, Any>): Response<VoteCommentResponse>

    @POST("delete_comment")
    suspend fun deleteComment(@Body body: Map<String, Any>): Response<DeleteCommentResponse>
}
