/*
 * Retrofit POST that sends the request map as the JSON body and returns the raw Response.
 */
package api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 短信验证码请求
 *
 *  POST api/send_sms_code
 */
interface ApiSmsService {

    @POST("api/send_sms_code")
    suspend fun requestSmsCode(@Body body: Map<String, String>): Response<SMSCodeResponse>
}
