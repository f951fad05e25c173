package com.raltelor.raltelor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Changing the avatar from the Mine tab: tap avatar, 从相册选择, pick an image, upload. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarUploadTest {
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    private val app = RuntimeEnvironment.getApplication()

    private fun writeImage(file: File) =
        file.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** Opens the Mine tab, taps the avatar and picks [file] (by default an 800×600 image) in the action sheet. */
    private fun pickAvatar(file: File = File(app.cacheDir, "pick.png").also(::writeImage)): MainActivity {
        val activity = TestSupport.start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open_tab", "mine"))
        activity.findViewById<ImageView>(R.id.ivAvatar).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSelectAvatar).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return activity
    }

    @Test
    fun uploadStoresA512JpegAndTheNewUrl() {
        val before = TestSupport.signIn(app, "13800000003").optString("avatar_url")
        pickAvatar()
        TestSupport.waitUntil(message = "new avatar") { UserSession.getAvatarUrl()?.contains("?v=") == true }
        val url = UserSession.getAvatarUrl()!!
        assertEquals(url, app.getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("avatar_url", null))
        val stored = TestSupport.signIn(app, "13800000003").optString("avatar_url")
        assertTrue(stored != before && url.startsWith("$stored?v="))
        val bytes = OkHttpClient().newCall(Request.Builder().url(stored).build()).execute().use { it.body!!.bytes() }
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(512, image.width)
        assertEquals(512, image.height)
    }

    @Test
    fun leavingTheScreenDuringTheUploadEndsItQuietly() {
        TestSupport.signIn(app, "13800000003")
        val before = UserSession.getAvatarUrl()
        // A pipe: the app's read of the picked image waits until the test writes it.
        val pipe = File(app.cacheDir, "pick.fifo").apply { delete() }
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val progress = pickAvatar(pipe).findViewById<View>(R.id.avatarProgress)
            TestSupport.destroyStarted()
            writeImage(pipe)
            TestSupport.waitUntil(message = "upload ended") { progress.visibility == View.GONE }
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(before, UserSession.getAvatarUrl())
    }

    @Test
    fun refusedUploadShowsFailureAndKeepsTheAvatar() {
        TestSupport.signIn(app, "13800000003")
        UserSession.setSessionId("expired-session")
        val before = UserSession.getAvatarUrl()
        pickAvatar()
        TestSupport.waitUntil(message = "failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("上传失败") == true }
        assertEquals(before, UserSession.getAvatarUrl())
    }
}
