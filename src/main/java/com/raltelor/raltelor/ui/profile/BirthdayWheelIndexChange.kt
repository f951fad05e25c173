package com.raltelor.raltelor.ui.profile

import java.util.TimeZone

/**
 * Holds the birthday wheel's fixed values and zone, so a wheel column only passes its new index.
 */
internal class ExternalSyntheticLambda11(
  private val firstValue: Int,
  private val secondValue: Int,
  private val onChange: (Int, Int, Int) -> Unit,
  private val thirdValue: Int,
  private val timeZone: TimeZone
) : (Int?) -> Any? {

  override fun invoke(index: Int?): Any? {
    return onBirthdayWheelIndexChange(firstValue, secondValue, onChange, thirdValue, timeZone, index)
  }
}
