/*
 * Shows each string a flow emits as a snackbar. showSnackbar suspends until the snackbar is
 * dismissed, so later messages wait their turn.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarFlowCollector(val snackbarHostState: SnackbarHostState) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    snackbarHostState.showSnackbar(message = value)
  }
}
