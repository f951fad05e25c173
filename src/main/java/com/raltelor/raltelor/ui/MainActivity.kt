package com.raltelor.raltelor.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltelor.raltelor.R
import com.raltelor.raltelor.RaltelorApplication
import com.raltelor.raltelor.util.LocationUploadManager

/**
 * The launcher: Home (web), Messages and Mine as tabs over R.id.container. The extra "open_tab"
 * ("home", "messages" or "mine") picks the tab. Asks once for the privacy consent.
 */
class MainActivity : AppCompatActivity() {
    private val tabs = linkedMapOf(
        R.id.tab_home to "home",
        R.id.tab_messages to "messages",
        R.id.tab_mine to "mine",
    )
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottomNav)
        bottomNav.inflateMenu(R.menu.main_tabs)
        bottomNav.setOnItemSelectedListener { item -> showTab(tabs.getValue(item.itemId)); true }
        openTab(intent)
        if (!RaltelorApplication.isPrivacyAccepted(this)) askPrivacyConsent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Without a named tab (Contacts' 消息 returns here) the tab the user came from stays.
        if (intent.hasExtra("open_tab")) openTab(intent)
    }

    private fun openTab(intent: Intent) {
        val tag = intent.getStringExtra("open_tab")?.takeIf { it in tabs.values } ?: "home"
        bottomNav.selectedItemId = tabs.entries.first { it.value == tag }.key
        showTab(tag)
    }

    /** Shows the tab's fragment and hides the others, keeping each one's state. */
    private fun showTab(tag: String) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        for (other in tabs.values) {
            if (other != tag) fm.findFragmentByTag(other)?.let { tx.hide(it) }
        }
        val shown = fm.findFragmentByTag(tag) ?: newTab(tag).also { tx.add(R.id.container, it, tag) }
        // The shown tab takes the back key first, so back from a page pushed inside it (SMS registration) returns there.
        tx.show(shown).setPrimaryNavigationFragment(shown)
        tx.commitNowAllowingStateLoss()
    }

    private fun newTab(tag: String): Fragment = when (tag) {
        "messages" -> MessagesFragment()
        "mine" -> MineFragment()
        else -> HomeFragment()
    }

    private fun askPrivacyConsent() {
        MaterialAlertDialogBuilder(this)
            .setTitle("隐私政策")
            .setMessage("请阅读并同意隐私政策。同意后我们才会初始化网页预加载和消息推送。")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> (application as RaltelorApplication).acceptPrivacy() }
            .setNegativeButton("暂不同意", null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationUploadManager.onPermissionResult(
            requestCode,
            grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        )
    }
}
