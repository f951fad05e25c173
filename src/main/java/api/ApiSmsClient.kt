/*
 * Supplies a lazily built Retrofit service for the SMS endpoint, using an OkHttp client with
 * 10-second connect and read timeouts and Moshi with Kotlin reflection adapters. An interceptor
 * buffers each response body and warns with the request URL when the body contains HTML. It then
 * rebuilds the body so the response can still be parsed.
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

/**
 * 短信发送专用客户端
 * 功能：
 * 1. 检测服务器是否返回 HTML。
 * 2. 日志可追踪 URL，便于排错。
 */
object ApiSmsClient {

    // 检测是否返回 HTML，并把已读取的响应体重新放回响应
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val resp = chain.proceed(req)
            val body = resp.body
            // string() reads the one-shot body stream fully into memory. A null body becomes ""
            // and goes back as an empty body.
            val text = body?.string() ?: ""
            if (text.contains("<html", ignoreCase = true)) {
                Log.w("ApiSmsClient", "服务器返回 HTML（非 JSON）: ${req.url}")
            }
            // 原响应体已被读取，把 text 重新包装成一个全新的 ResponseBody 返回
            resp.newBuilder()
                .body(text.toResponseBody(body?.contentType()))
                .build()
        }
        .build()

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://sms-api.example/")   // 短信服务
            .client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * Retrofit and this service proxy are created on first access, not when the object loads.
     */
    val service: ApiSmsService by lazy { retrofit.create(ApiSmsService::class.java) }
}
