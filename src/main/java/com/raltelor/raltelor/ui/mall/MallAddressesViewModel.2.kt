package com.raltelor.raltelor.ui.mall

import com.google.gson.Gson
import retrofit2.Response

private fun parseErrorMessage(resp: Response<*>): String{
    val raw = resp.errorBody()?.string()?.trim().orEmpty()
    if (raw.isEmpty()) return "请求失败 ${resp.code()}"
    return try {
        // A non-JSON body or a null message falls back to the raw text.
        Gson().fromJson(raw, SimpleErr::class.java).message ?: raw
    } catch (e: Exception) {
        raw
    }
}
