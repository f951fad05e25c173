package api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 论坛帖子相关 API 接口
 */
@JvmSuppressWildcards
interface ApiPostsService {

    /**
     * 发帖
     */
    @POST("add_post")
    suspend fun submitPost(
        @Header("x-session-id") sessionId: String? = null,
        @Body body: AddPostRequest
    ): Response<AddPostResponse>

    /**
     * 获取帖子详情
     */
    @GET("post_detail_json")
    suspend fun getPostDetail(
        @Query("post_id") postId: Int,
        @Query("user_id") userId: String? = null  // 可选：当前用户ID
    ): Response<PostDetailResponse>

    /**
     * 点赞
     */
    @POST("vote")
    suspend fun votePost(
        @Body body: Map<String, Any>
    ): Response<VoteResponse>

    /**
     * 删除帖子
     */
    @POST("delete_post")
    suspend fun deletePost(
        @Body body: Map<String, Any>
    ): Response<Map<String, Any>>

    /**
     * 获取用户自已的帖子列表
     */
    @GET("my_posts_json")
    suspend fun getUserPosts(
        @Query("user_id") userId: String,
        @Query("page") page: Int = 1
    ): Response<PostsResponse>

    /**
     * 获取用户点赞过的帖子列表
     */
    @GET("my_likes_json")
    suspend fun getUserLikes(
        @Query("user_id") userId: String,
        @Query("page") page: Int = 1
    ): Response<PostsResponse>

    /**
     * 发表评论
     */
    @POST("add_comment")
    suspend fun addComment(
        @Body body: Map<String, Any>
    ): Response<Map<String, Any>>

    /**
     * 发表回复
     */
    @POST("add_reply")
    suspend fun addReply(
        @Body body: Map<String, Any>
    ): Response<Map<String, Any>>

    /**
     * 获取 BOS 直传签名 URL（apind 路径）
     */
    @GET("apind/bos/upload_url")
    suspend fun getBosUploadUrlWithApind(
        @Header("x-session-id") sessionId: String? = null,
        @Query("filename") filename: String
    ): Response<BosUploadUrlResponse>

    /**
     * 获取 BOS 直传签名 URL
     */
    @GET("bos/upload_url")
    suspend fun getBosUploadUrlDirect(
        @Header("x-session-id") sessionId: String? = null,
        @Query("filename") filename: String
    ): Response<BosUploadUrlResponse>
}
