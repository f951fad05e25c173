/*
 * Keeps its own OkHttp client and a lazily built, Gson-backed Retrofit service, separate from the
 * comment client. It exposes one lookup that returns a user's experiences as a Result and turns
 * thrown exceptions into failures.
 */
package api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiExperienceRepository {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val service: ApiExperienceService by lazy {
        Retrofit.Builder()
            .baseUrl("https://api.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiExperienceService::class.java)
    }

    suspend fun getUserExperiences(userId: String): Result<List<Experience>> {
        return try {
            val resp = service.getUserExperiences(userId)
            // A successful response with no body counts as an empty list, not a failure. Non-2xx
            // codes become a failure naming the status code.
            if (resp.isSuccessful) Result.success(resp.body() ?: emptyList())
            else Result.failure(Exception("网络错误 ${resp.code()}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
