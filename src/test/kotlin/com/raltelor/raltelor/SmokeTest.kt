package com.raltelor.raltelor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun resourcesAndServer() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Raltelor", app.getString(R.string.app_name))
        val req = okhttp3.Request.Builder().url("https://api.example/api/auth/login")
            .post(okhttp3.RequestBody.create(null, """{"phone":"13800000001","password":"pass1234"}""")).build()
        val body = okhttp3.OkHttpClient().newCall(req).execute().body!!.string()
        assertTrue(body, body.contains("session_id"))
    }
}
