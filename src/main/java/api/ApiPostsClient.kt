/*
 * Supplies one lazily built Retrofit service for the forum post endpoints, running over an OkHttp
 * client with 10-second connect and read timeouts and a Gson converter. Each response first passes
 * through an interceptor that buffers the body as text. HTML pages are swapped for a JSON failure
 * body, and everything else is re-wrapped unchanged so Gson can still parse it.
 */
package api

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 论坛帖子相关 API 客户端
 */
object ApiPostsClient {
    private const val TAG = "ApiPostsClient"

    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(object : okhttp3.Interceptor {
            override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)
                // Reading the body consumes its stream, so both return paths must attach a fresh
                // body; a missing body becomes an empty string.
                val body = response.body?.string() ?: ""
                val path = request.url.encodedPath

                // The check is case-sensitive, so a page containing only "<HTML" passes through
                // untouched.
                if (body.contains("<html")) {
                    // BOS签名接口：保留原状态码并返回 success:false 的 JSON；
                    // 其余接口视为登录过期，改写为 401。
                    val isBosUploadRoute = path.contains("/bos/upload_url")
                    val newBody = if (isBosUploadRoute) {
                        "{\"success\":false,\"message\":\"BOS签名接口返回HTML页面\",\"error\":\"$path\",\"raw_status\":${response.code}}"
                    } else {
                        "{\"success\":false,\"message\":\"登录已过期，请重新登录\"}"
                    }
                    // For example, an HTML page with status 200 from add_post comes back as 401,
                    // so Retrofit treats it as an error and puts the JSON in errorBody. The same
                    // page from either upload_url route keeps 200 and reaches the Gson converter.
                    val statusCode = if (isBosUploadRoute) response.code else 401
                    val statusMsg = if (isBosUploadRoute) "Unexpected HTML Response" else "Session Expired"

                    Log.w(TAG, "HTML response detected for $path, status=${response.code}")
                    return response.newBuilder()
                        .code(statusCode)
                        .message(statusMsg)
                        .body(newBody.toResponseBody("application/json".toMediaTypeOrNull()))
                        .build()
                }
                return response.newBuilder()
                    .body(body.toResponseBody(response.body?.contentType()))
                    .build()
            }
        })
        .build()

    val service: ApiPostsService by lazy {
        Retrofit.Builder()
            .baseUrl("https://forum.example/")
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiPostsService::class.java)
    }
}
