package com.raltelor.raltelor.ui.profile

/**
 * The pages of MyProfileActivity.
 */
internal enum class SubScreen { Main, Nickname, Bio, Gender, Birthday }
