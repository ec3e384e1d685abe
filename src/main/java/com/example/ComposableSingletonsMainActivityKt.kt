/*
 * Holds one shared composable lambda that draws a small bold label in the theme's primary colour.
 * Because it is a val in an object, the lambda is built once and reused.
 */
package com.example

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {
  /**
   * The colour is read from MaterialTheme during composition, so the badge follows whichever theme
   * wraps the caller.
   */
  internal val dashboardBadge: @Composable () -> Unit = {
        Text(text = "Dashboard \u2b8c", modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), fontSize = 9.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
  }
}
