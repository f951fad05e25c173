/*
 * Experience record parsed from JSON by Gson, whose start_date and end_date keys fill the date
 * fields.
 */
package api

import com.google.gson.annotations.SerializedName

data class Experience(
    val id: Int,
    val title: String,
    val description: String? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null
)
