/*
 * Supplies one lazily built Retrofit InteractionService whose calls go through an OkHttp client
 * with 10-second connect and read timeouts. The client's interceptor rewrites any body containing
 * "<html" into a JSON failure before Gson parses it.
 */
package api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object InteractionApiClient {
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val rsp = chain.proceed(chain.request())
            // string() consumes the body stream, so the response must be rebuilt with a fresh body
            // below; a missing body becomes an empty string.
            val bodyStr = rsp.body?.string().orEmpty()
            // An HTML page instead of JSON means the login has expired; answer with a JSON error instead
            val text = if (bodyStr.contains("<html", true))
                "{\"success\":false,\"message\":\"登录已过期，请重新登录\"}"
            else bodyStr
            rsp.newBuilder().body(text.toResponseBody(rsp.body?.contentType())).build()
        }
        .build()

    /**
     * Created on first access and reuses the single intercepting client.
     */
    val service: InteractionService by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.example/")
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InteractionService::class.java)
    }
}
