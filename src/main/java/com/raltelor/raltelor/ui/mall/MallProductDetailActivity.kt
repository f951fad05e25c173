/*
 * Hosts the Compose product detail screen for a merchant and product given as intent extras.
 * onCreate rejects missing or non-positive ids with a toast and closes. Otherwise it obtains
 * MallProductDetailViewModel through its factory and renders MallProductDetailScreen. onResume
 * looks up the same activity-scoped ViewModel by class and refreshes its cart, so the cart updates
 * whenever the screen comes back to the foreground.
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
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

class MallProductDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MERCHANT_ID = "merchant_id"
        const val EXTRA_PRODUCT_ID = "product_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The -1 default makes an absent extra fail the check below.
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        val productId = intent.getLongExtra(EXTRA_PRODUCT_ID, -1L)
        if (merchantId <= 0L || productId <= 0L) {
            Toast.makeText(this, "无效的商品", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
                    val vm: MallProductDetailViewModel = viewModel(
                        factory = MallProductDetailViewModelFactory(merchantId, productId)
                    )
                    MallProductDetailScreen(
                        vm = vm,
                        onBack = { finish() },
                        onOpenStore = { finish() },
                        onAskMerchant = {
                            Toast.makeText(this, "敬请期待", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The ids are read again because onCreate's locals are not kept, and the same positivity
        // test keeps the factory from ever getting invalid ids.
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        val productId = intent.getLongExtra(EXTRA_PRODUCT_ID, -1L)
        if (merchantId > 0L && productId > 0L) {
            // The screen's viewModel() call and this provider both use the activity as store and
            // the default class key, so they share one instance, and whichever runs first creates
            // it.
            ViewModelProvider(
                this,
                MallProductDetailViewModelFactory(merchantId, productId)
            )[MallProductDetailViewModel::class.java].refreshCart()
        }
    }
}
