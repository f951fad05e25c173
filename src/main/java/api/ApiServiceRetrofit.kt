package api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * A null sessionId leaves out the x-session-id header, since Retrofit skips null header values.
 */
interface ApiServiceRetrofit {
    /*定位上传接口*/
    @POST("apind/location")
    suspend fun uploadLocation(
        @Body body: LocationUploadRequest,
        @Header("x-session-id") sessionId: String? = null
    ): Response<CommonResponse>

    /*日志上传接口*/
    @POST("apind/applog")
    suspend fun uploadLog(@Body body: AppLogUploadRequest): Response<Unit>

    /*获取当前位置链接*/
    @GET("apind/location/current")
    suspend fun getCurrentLocation(
        @Header("x-session-id") sessionId: String? = null
    ): Response<CurrentLocationResponse>
}
