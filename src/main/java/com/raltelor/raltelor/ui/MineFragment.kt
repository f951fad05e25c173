/*
 * Shows either an info page or a login form inside an inner container, depending on whether the
 * session is logged in. updateChildFragment runs once the view exists and again each time the
 * session listener fires. That listener lives from onCreate to onDestroy and posts its work to the
 * UI thread.
 */
package com.raltelor.raltelor.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import api.UserSession
import com.raltelor.raltelor.R

class MineFragment : Fragment() {

    private val loginStateListener: (Boolean) -> Unit = {
        activity?.runOnUiThread { updateChildFragment() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserSession.addStateListener(loginStateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        UserSession.removeStateListener(loginStateListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateChildFragment()
    }

    /**
     * 根据登录状态切换子 Fragment：
     * - 已登录 → InfoFragment（信息展示）
     * - 未登录 → LoginFragment（登录表单）
     */
    private fun updateChildFragment() {
        // A fresh instance is built on every call, even when it is then discarded.
        val target: Fragment = if (UserSession.isLoggedIn()) InfoFragment() else LoginFragment()
        val existing = childFragmentManager.findFragmentById(R.id.mine_container_inner)
        // The right page is already shown, so it is kept with its state; repeated listener calls
        // change nothing.
        if (existing?.javaClass == target.javaClass) return
        // A page pushed over the login form (SMS registration) leaves with it, so a later pop can't bring the form back.
        if (!childFragmentManager.isStateSaved) childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // commitAllowingStateLoss lets the swap happen even after onSaveInstanceState, at the cost
        // that this change may not be restored.
        childFragmentManager.beginTransaction()
            .replace(R.id.mine_container_inner, target)
            .commitAllowingStateLoss()
    }
}
