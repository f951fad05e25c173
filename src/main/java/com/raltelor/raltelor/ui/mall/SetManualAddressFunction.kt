package com.raltelor.raltelor.ui.mall

/**
 * Forwards typed address text to the view model's manual address setter.
 */
internal class SetManualAddressFunction(private val viewModel: MallCheckoutViewModel) : (String) -> Unit {

    override fun invoke(address: String) {
        viewModel.setManualAddress(address)
    }
}
