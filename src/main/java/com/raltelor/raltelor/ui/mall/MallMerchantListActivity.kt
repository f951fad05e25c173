/*
 * Shows one community's merchants in a Compose screen. It reads the community id from the
 * launching intent, leaves with a toast if the id is not positive, then builds the list ViewModel
 * through a factory keyed by that id. The screen gets callbacks to close or to open a chosen
 * store.
 */
package com.raltelor.raltelor.ui.mall

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

class MallMerchantListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_COMMUNITY_ID = "community_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // An absent extra yields -1, so the check below rejects both absent and zero or negative
        // ids.
        val communityId = intent.getLongExtra(EXTRA_COMMUNITY_ID, -1L)
        if (communityId <= 0L) {
            Toast.makeText(this, "无效的社区 ID", Toast.LENGTH_SHORT).show()
            finish()
            // Returning keeps setContent from running on a finishing activity.
            return
        }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
                    // The factory is used only when no instance exists yet; later calls return the
                    // retained ViewModel.
                    val vm: MallMerchantListViewModel = viewModel(
                        factory = MallMerchantListViewModelFactory(communityId),
                    )
                    MallMerchantListScreen(
                        viewModel = vm,
                        communityId = communityId,
                        onBack = { finish() },
                        onStore = { id ->
                            startActivity(MallNavigation.intentToStore(this, id))
                        },
                    )
                }
            }
        }
    }
}
