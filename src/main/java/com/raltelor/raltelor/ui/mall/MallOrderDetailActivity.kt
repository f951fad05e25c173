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
import androidx.lifecycle.viewmodel.compose.viewModel

class MallOrderDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ORDER_ID = "order_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The -1 default sends a missing extra into the <= 0 check below.
        val orderId = intent.getLongExtra(EXTRA_ORDER_ID, -1L)
        if (orderId <= 0) {
            Toast.makeText(this, "无效订单", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop onCreate, so without this return setContent would still run
            // with the bad id.
            return
        }

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFF5F6F8)
                ) {
                    // The ViewModel survives configuration changes. The factory's orderId only
                    // matters when the ViewModel is first created.
                    val viewModel: MallOrderDetailViewModel = viewModel(
                        factory = MallOrderDetailViewModelFactory(orderId)
                    )
                    MallOrderDetailScreen(
                        viewModel = viewModel,
                        onBackClick = { finish() },
                        onReorderClick = { merchantId ->
                            startActivity(Intent(this, MallCheckoutActivity::class.java).apply {
                                // Same extra as MallNavigation.intentToCheckout. Keep the keys in
                                // sync.
                                putExtra("merchant_id", merchantId)
                            })
                        }
                    )
                }
            }
        }
    }
}
