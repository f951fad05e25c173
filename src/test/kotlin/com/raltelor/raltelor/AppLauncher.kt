/*
 * Runs the app on Robolectric the way a user would. It accepts a first-start consent dialog if one
 * is showing, signs in when the app.phone system property is set, then selects each of the three
 * bottom-navigation tabs in turn. For each tab it gathers the visible text from both classic Views
 * and Compose semantics trees. It also draws the whole decor view into a PNG under target/app-run
 * and prints the texts with that path. Every touch of a view goes through rule.runOnUiThread,
 * while the sleep and waitForIdle between steps run on the test thread.
 */
package com.raltelor.raltelor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.raltelor.raltelor.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The host's part of starting the app (Robolectric is its host here; not a test, run by the README's
 * start command): builds RaltelorApplication and MainActivity, switches through the three tabs and
 * writes what each shows, as text and as a PNG under target/app-run/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Must run before the activity is used, so that Compose's main dispatcher posts to this test's
     * Choreographer rather than one left from an earlier test.
     */
    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()

    /**
     * Built once per test instance; mkdirs also creates the missing parents and does nothing if
     * the folder already exists.
     */
    private val out = File("target/app-run").apply { mkdirs() }

    @Test
    fun run() {
        rule.runOnUiThread {
            // The consent step runs only when the latest dialog is an AppCompat AlertDialog; with
            // no dialog, or another kind, the run goes straight on.
            val consent = ShadowDialog.getLatestDialog() as? AlertDialog
            if (consent != null) {
                println("== first start asks: " + consent.findViewById<TextView>(android.R.id.message)?.text + " -> 同意")
                consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
        }
        // A missing or blank property skips sign-in, so the tabs are captured in the signed-out
        // state.
        val phone = System.getProperty("app.phone")
        if (!phone.isNullOrBlank()) rule.runOnUiThread { TestSupport.signIn(rule.activity, phone) }
        for ((id, name) in listOf(R.id.tab_home to "home", R.id.tab_messages to "messages", R.id.tab_mine to "mine")) {
            rule.runOnUiThread { rule.activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id }
            // The fixed pause gives background loading real time to finish; waitForIdle then lets
            // Compose settle before the texts and picture are read.
            Thread.sleep(1500)
            rule.waitForIdle()
            val texts = mutableListOf<String>()
            rule.runOnUiThread { collectTexts(rule.activity.window.decorView, texts) }
            val screen = File(out, "$name.png")
            rule.runOnUiThread {
                val root = rule.activity.window.decorView
                // The bitmap takes the decor view's current size (the qualifiers give a 360x720dp
                // screen, at xhdpi's 2x that is 720x1440 pixels); a view not yet laid out has size
                // 0, and createBitmap throws on that.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The quality argument is ignored for PNG, which is lossless.
                screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== tab $name (${screen.path}):\n" + texts.joinToString("\n") { "  $it" })
        }
    }

    /**
     * Depth-first in child order, so the texts come out roughly top to bottom; an invisible or
     * gone view is skipped together with its whole subtree.
     */
    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        // A Compose host view has no child Views for its content, so its text is read from the
        // unmerged semantics tree; that keeps each Text node separate instead of folding it into
        // its clickable parent.
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode, into)
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    private fun walk(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        // Field contents are wrapped in brackets to tell them apart from labels in the printed
        // list.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { into += "[${it.text}]" }
        node.children.forEach { walk(it, into) }
    }
}
