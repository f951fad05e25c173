package api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 互动通知（点赞、评论、回复）API 接口
 */
interface InteractionService {

    /**
     * 未读数摘要
     */
    @GET("interactions/summary")
    suspend fun getSummary(
        @Header("x-session-id") sessionId: String?
    ): Response<InteractionSummaryResponse>

    /**
     * 按分组分页拉取通知；下一页带上一页返回的两个游标
     */
    @GET("interactions")
    suspend fun getList(
        @Header("x-session-id") sessionId: String?,
        @Query("group") group: String,
        @Query("limit") limit: Int,
        @Query("cursor_time") cursorTime: String? = null,
        @Query("cursor_id") cursorId: Long? = null
    ): Response<InteractionListResponse>

    /**
     * 标记已读：按 ids，或 mark_all 加分组
     */
    @POST("interactions/read")
    suspend fun markRead(
        @Header("x-session-id") sessionId: String?,
        @Body body: InteractionReadRequest
    ): Response<InteractionReadResponse>
}
