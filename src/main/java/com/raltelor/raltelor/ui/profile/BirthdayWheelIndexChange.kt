/*
 * Wraps the captured birthday fields and change handler as a function object, so each wheel index,
 * null included, reaches onBirthdayWheelIndexChange.
 */
package com.raltelor.raltelor.ui.profile

import java.util.TimeZone

internal class BirthdayWheelIndexChange(
  private val firstYear: Int,
  private val month: Int,
  private val onChange: (Int, Int, Int) -> Unit,
  private val day: Int,
  private val timeZone: TimeZone
) : (Int?) -> Any? {

  override fun invoke(index: Int?): Any? {
    return onBirthdayWheelIndexChange(firstYear, month, onChange, day, timeZone, index)
  }
}
