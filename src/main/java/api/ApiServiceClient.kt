/*
 * Supplies one lazily built Retrofit service over an OkHttp client with 10-second timeouts,
 * parsing JSON with Moshi. Its interceptor only logs a warning when a body contains "<html" in any
 * letter case; the status and body text reach the converter unchanged.
 */
package api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * 论坛 API 客户端
 */
object ApiServiceClient {

    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(object : okhttp3.Interceptor {
            // 拦截器：检测到 HTML 响应时记录警告
            override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)
                // Buffering consumes the original stream, so the text is re-wrapped below with the
                // original content type; a missing body becomes empty.
                val body = response.body?.string() ?: ""
                if (body.contains("<html", ignoreCase = true)) {
                    android.util.Log.w("ApiServiceClient", "服务器返回 HTML（非 JSON）: ${request.url}")
                }
                return response.newBuilder()
                    .body(body.toResponseBody(response.body?.contentType()))
                    .build()
            }
        })
        .build()

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection,
     * honouring their constructor defaults and nullability.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    val service: ApiServiceRetrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://forum.example/")
            .client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiServiceRetrofit::class.java)
    }
}
