/*
 * Renders one Experience as a left-aligned, full-width column. The title is always shown; the
 * description and the date range appear only when their data is present.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import api.Experience

@Composable
fun ExperienceRow(exp: Experience, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so fillMaxWidth and the 16dp/8dp padding are
    // added inside whatever it sets.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = exp.title,
            style = MaterialTheme.typography.titleMedium
        )
        if (!exp.description.isNullOrEmpty()) {
            Text(
                text = exp.description,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The range appears only when both dates are set: start A and end B read "A - B", and one
        // missing date hides the whole line.
        if (exp.startDate != null && exp.endDate != null) {
            Text(
                text = "${exp.startDate} - ${exp.endDate}",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
