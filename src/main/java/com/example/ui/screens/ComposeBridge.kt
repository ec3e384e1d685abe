package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs [content] for a caller written in compiled form, which passes the composer itself: a composable lambda
 * is, once compiled, a function of (Composer, Int).
 */
@Suppress("UNCHECKED_CAST")
internal fun composeIn(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, 0)
