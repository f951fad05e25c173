/*
 * Hosts the mall address screen in an edge-to-edge Compose activity. It gets a
 * MallAddressesViewModel built by MallAddressesViewModelFactory and passes it to
 * MallAddressesScreen, whose onBack finishes the activity.
 */
package com.raltelor.raltelor.ui.mall

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

class MallAddressesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6F8)) {
                    // viewModel scopes the instance to this activity, so the same view model and
                    // its state survive recreation such as rotation; the factory is used only when
                    // no instance exists yet.
                    val vm: MallAddressesViewModel = viewModel(factory = MallAddressesViewModelFactory())
                    MallAddressesScreen(vm = vm, onBack = { finish() })
                }
            }
        }
    }
}
