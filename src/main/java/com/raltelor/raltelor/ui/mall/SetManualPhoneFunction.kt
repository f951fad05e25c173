package com.raltelor.raltelor.ui.mall

/**
 * Forwards typed phone text to the view model's manual phone setter.
 */
internal class SetManualPhoneFunction(private val viewModel: MallCheckoutViewModel) : (String) -> Unit {

    override fun invoke(phone: String) {
        viewModel.setManualPhone(phone)
    }
}
