/*
 * Hosts the Compose store screen for one merchant, whose id is read from the launching intent, and
 * turns the screen's callbacks into activity launches built by MallNavigation. An optional product
 * id is passed to the store view model. On every resume the same view model is fetched again to
 * refresh the cart and the address shortcut after returning from screens started here.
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

class MallStoreActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MERCHANT_ID = "merchant_id"
        const val EXTRA_PRODUCT_ID = "product_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        // A missing or non-positive product id, such as the -1 default, becomes null.
        val focusProductId = intent.getLongExtra(EXTRA_PRODUCT_ID, -1L).takeIf { it > 0L }
        // Finishing before setContent means the screen is never built with an invalid id.
        if (merchantId <= 0L) {
            Toast.makeText(this, "无效的店铺 ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
                    MallStoreScreen(
                        merchantId = merchantId,
                        onBack = { finish() },
                        onOrderConfirm = {
                            startActivity(MallNavigation.intentToCheckout(this@MallStoreActivity, merchantId))
                        },
                        onOpenAddresses = {
                            startActivity(MallNavigation.intentToAddresses(this@MallStoreActivity))
                        },
                        onProductDetail = { pid ->
                            startActivity(
                                MallNavigation.intentToProductDetail(this@MallStoreActivity, merchantId, pid),
                            )
                        },
                        viewModel = viewModel(
                            factory = MallStoreViewModelFactory(merchantId, focusProductId),
                        ),
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        val focusProductId = intent.getLongExtra(EXTRA_PRODUCT_ID, -1L).takeIf { it > 0L }
        if (merchantId > 0L) {
            val factory = MallStoreViewModelFactory(merchantId, focusProductId)
            // The provider returns the instance already held for this class in the activity's
            // store, which the Compose viewModel call also uses, so the factory builds one only if
            // none exists yet.
            val vm = ViewModelProvider(this, factory).get(MallStoreViewModel::class.java)
            // onResume also runs after the first onCreate, so the cart is refreshed at launch as
            // well.
            vm.refreshCart()
            vm.refreshAddressShortcut()
        }
    }
}
