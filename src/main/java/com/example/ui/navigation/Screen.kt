/*
 * Defines the navigation destinations as a closed set of singleton objects, each carrying a route
 * string, a display title and an optional icon, while a companion list picks the bottom-bar
 * entries.
 */
package com.example.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector? = null) {
    object Auth : Screen("auth", "Sign In", Icons.Default.Lock)

    object Home : Screen("home", "Send SMS", Icons.Default.Send)
    object Contacts : Screen("contacts", "Contacts", Icons.Default.People)
    object Templates : Screen("templates", "Templates", Icons.Default.Description)
    object History : Screen("history", "History", Icons.Default.History)
    object Scheduled : Screen("scheduled", "Scheduled", Icons.Default.Schedule)
    object Settings : Screen("settings", "Settings", Icons.Default.Settings)
    object BatteryGuide : Screen("battery_guide", "Deep Sleep Setup")
    object Dashboard : Screen("dashboard", "Dispatch Dashboard", Icons.Default.Insights)

    /**
     * The route is a pattern with a {campaignId} placeholder, and createRoute fills it in, so
     * createRoute(42) yields "live_campaign/42".
     */
    object LiveCampaign : Screen("live_campaign/{campaignId}", "Live Dispatch") {
        fun createRoute(campaignId: Long) = "live_campaign/$campaignId"
    }

    companion object {
        /**
         * These are five entries in this order, and each has a non-null icon, unlike BatteryGuide
         * and LiveCampaign.
         */
        val bottomNavItems = listOf(Home, Contacts, Templates, History, Settings)
    }
}
