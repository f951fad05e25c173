/*
 * Single GET endpoint, with the user id URL-encoded into the path segment.
 */
package api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiExperienceService {
    @GET("api/users/{userId}/experiences")
    suspend fun getUserExperiences(
        @Path("userId") userId: String
    ): Response<List<Experience>>
}
