/*
 * Shares one HTTP stack for the mall API. An OkHttp client's interceptor turns HTML replies into a
 * JSON failure before a lazily created Retrofit service parses them with Gson.
 */
package api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MallApiClient {

    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // Reads the whole body into memory, which consumes the original stream, so it must be
            // replaced below.
            val body = response.body?.string().orEmpty()
            // Replace HTML pages (e.g. login redirects) with a JSON error the converter can parse
            val safeBody = if (body.trimStart().startsWith("<")) {
                "{\"success\":false,\"message\":\"服务器返回了网页，请检查登录或接口地址\"}"
            } else {
                body
            }
            // Rebuilds the response around the new body and keeps the original content type.
            response.newBuilder().body(safeBody.toResponseBody(response.body?.contentType())).build()
        })
        .build()

    val service: MallService by lazy {
        Retrofit.Builder()
            .baseUrl("https://mall.example/")
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MallService::class.java)
    }
}
