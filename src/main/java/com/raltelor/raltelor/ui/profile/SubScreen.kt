package com.raltelor.raltelor.ui.profile

/**
 * Private at top level, so it is visible only inside this file.
 */
private enum class SubScreen { Main, Nickname, Bio, Gender, Birthday }
