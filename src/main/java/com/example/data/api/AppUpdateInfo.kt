package com.example.data.api

/**
 * updateAvailable is true when the server holds a higher version code than the one sent.
 */
data class AppUpdateInfo(
    val updateAvailable: Boolean,
    val latestVersionName: String
)
