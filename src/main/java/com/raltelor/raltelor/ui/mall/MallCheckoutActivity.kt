/*
 * Hosts the mall checkout screen for one merchant whose ID arrives as an intent extra. onCreate
 * rejects a missing or non-positive ID with a toast and closes, otherwise shows the Compose screen
 * backed by a ViewModel built for that merchant. Paying shows a toast, returns RESULT_OK with the
 * order ID and finishes. onResume reloads that ViewModel whenever the activity returns to the
 * foreground, such as after the address screen.
 */
package com.raltelor.raltelor.ui.mall

import android.content.Intent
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

class MallCheckoutActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_MERCHANT_ID = "merchant_id"
        const val EXTRA_ORDER_ID = "order_id"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        // A missing extra reads as -1, so this also catches absent IDs, not just zero or negative
        // ones.
        if (merchantId <= 0) {
            Toast.makeText(this, "无效的店铺 ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
                    val factory = MallCheckoutViewModelFactory(merchantId)
                    val vm: MallCheckoutViewModel = viewModel(factory = factory)
                    MallCheckoutScreen(
                        vm = vm,
                        merchantId = merchantId,
                        onBack = { finish() },
                        onAddressesClick = {
                            startActivity(MallNavigation.intentToAddresses(this))
                        },
                        onPaid = { orderId ->
                            Toast.makeText(this, "订单 #$orderId 已支付（模拟）", Toast.LENGTH_LONG).show()
                            setResult(RESULT_OK, Intent().putExtra(EXTRA_ORDER_ID, orderId))
                            finish()
                        }
                    )
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()
        val merchantId = intent.getLongExtra(EXTRA_MERCHANT_ID, -1L)
        if (merchantId > 0) {
            // Both this and the viewModel call in onCreate use the activity's store and the
            // default key, so they get the same instance.
            val vm = ViewModelProvider(this, MallCheckoutViewModelFactory(merchantId)).get(MallCheckoutViewModel::class.java)
            vm.reload()
        }
    }
}
