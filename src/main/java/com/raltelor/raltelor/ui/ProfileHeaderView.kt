/*
 * Fills a profile header from UserSession. The views are looked up once in the constructor, while
 * bind reads the nickname, user ID, coin balance and avatar URL again on each call. Because of
 * this, bind must be called again after the session changes for the header to show the new values.
 */
package com.raltelor.raltelor.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.UserSession
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.raltelor.raltelor.R

class ProfileHeaderView(private val root: View) {

    private val ivAvatar: ImageView = root.findViewById(R.id.ivAvatar)
    private val tvNickname: TextView = root.findViewById(R.id.tvNickname)
    private val tvUserid: TextView = root.findViewById(R.id.tvUserid)
    private val tvCoin: TextView = root.findViewById(R.id.tvCoin)

    fun bind() {
        // 1) 昵称 / userId / 余额
        val nick = UserSession.getNickname()
        // A null nickname shows the fallback label.
        tvNickname.text = nick ?: "未设置昵称"
        tvUserid.text = "用户ID：" + UserSession.getUserId()
        tvCoin.text = "随搜点余额：" + UserSession.getRaltelorCoinBalance()

        // 2) 头像加载
        val avatarUrl = UserSession.getAvatarUrl()
        // Without an avatar URL the placeholder shows, not the last user's avatar.
        if (!avatarUrl.isNullOrEmpty()) {
            // The placeholder shows while the image loads, and the loaded image is cropped to a
            // circle.
            Glide.with(root)
                .load(avatarUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(ivAvatar)
        } else {
            // Clearing cancels any pending load into ivAvatar, so it cannot later replace the
            // default icon set next.
            Glide.with(root).clear(ivAvatar)
            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon)
        }
    }
}
