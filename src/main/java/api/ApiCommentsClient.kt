/*
 * Builds one shared Retrofit service for the vote and delete-comment calls. It uses Moshi with
 * Kotlin reflection for JSON and an OkHttp client with ten-second connect and read timeouts. Every
 * response passes through an interceptor that reads the body, warns in the log when it looks like
 * HTML, and then passes on a rebuilt response. The service is created lazily on first access.
 */
package api

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiCommentsClient {

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // The whole body is buffered into a string, and a missing body becomes empty text.
            // Because reading consumes the stream, the rebuilt response must carry that same text
            // with the original content type.
            val response = chain.proceed(request)
            // 检查是否为 HTML 响应，出错时记录方便排查
            val body = response.body?.string() ?: ""
            if (body.contains("<html", ignoreCase = true)) {
                Log.w("ApiCommentsClient", "服务器返回 HTML（非 JSON）: ${request.url}")
            }
            // body 已消费，需要重新构建 response 才能再次读取
            response.newBuilder()
                .body(body.toResponseBody(response.body?.contentType()))
                .build()
        }
        .build()

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val service: ApiCommentsService by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.example/")
            .client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiCommentsService::class.java)
    }
}
