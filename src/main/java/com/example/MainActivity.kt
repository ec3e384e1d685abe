/*
 * Starts the Compose UI and routes between screens. onCreate builds one AuthManager and sets
 * content to BulkSmsApp with an activity-scoped view model. BulkSmsApp reads the signed-in user
 * and the message flow from that view model, and picks Auth or Home as the start route from the
 * user. When sign-in state and the shown route disagree, it rebuilds the back stack. One
 * NavHostController is shared by the top bar action, BottomBar and the callbacks handed to each
 * screen, so every screen change goes through it.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.service.AuthManager
import com.example.ui.navigation.Screen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.BatteryGuideScreen
import com.example.ui.screens.CampaignExecutionScreen
import com.example.ui.screens.ContactsScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.ScheduledMessagesScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.TemplatesScreen
import com.example.ui.theme.BulkSmsTheme
import com.example.ui.viewmodel.BulkSmsViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made again on each onCreate, so a recreated activity gets a fresh instance; it is given
        // the application context, not the activity.
        val authManager = AuthManager(applicationContext)
        setContent {
            // Here viewModel() is scoped to the activity's ViewModelStore, so the same view model
            // outlives a rotation while authManager does not.
            BulkSmsTheme { BulkSmsApp(viewModel(), authManager) }
        }
    }
}

/**
 * The app's frame: the Auth screen while nobody is signed in, else the routes of [Screen] with the
 * bottom bar of [Screen.bottomNavItems]; the view model's messages show in the snackbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BulkSmsApp(viewModel: BulkSmsViewModel, authManager: AuthManager) {
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val user by viewModel.currentUser.collectAsState()
    val signedIn = user != null
    // Keyed on Unit, this collector starts once and lives as long as BulkSmsApp stays composed;
    // each emitted message goes to the snackbar host.
    LaunchedEffect(Unit) { viewModel.userMessage.collect(SnackbarFlowCollector(snackbarHostState)) }
    // Null until NavHost has attached its graph and put a first entry on the back stack.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // Signing in or out swaps the whole back stack for Home or Auth.
    LaunchedEffect(signedIn, route != null) {
        // Keyed on signedIn and on whether a route exists, not on the route itself, so ordinary
        // navigation doesn't rerun it. It acts when Auth shows while signed in, or any other
        // screen shows while signed out: signing out on Settings gives false == false, so Auth is
        // opened.
        if (route != null && (route == Screen.Auth.route) == signedIn) {
            // popUpTo(0) clears the whole back stack, so Back cannot return across the sign-in
            // boundary.
            navController.navigate(if (signedIn) Screen.Home.route else Screen.Auth.route) { popUpTo(0) }
        }
    }
    // The LiveCampaign destination keeps its route template as its route, so it matches here too;
    // an unknown route leaves the title empty.
    val current = listOf(Screen.Auth, Screen.Home, Screen.Contacts, Screen.Templates, Screen.History, Screen.Scheduled,
        Screen.Settings, Screen.BatteryGuide, Screen.Dashboard, Screen.LiveCampaign).find { it.route == route }
    // launchSingleTop stops a second copy of the screen landing on top, e.g. when the dashboard
    // badge is tapped twice.
    val open = { r: String -> navController.navigate(r) { launchSingleTop = true } }
    val openCampaign = { id: Long -> open(Screen.LiveCampaign.createRoute(id)) }
    Scaffold(
        topBar = {
            if (signedIn) TopAppBar(title = { Text(current?.title ?: "") }, actions = {
                Surface(onClick = { open(Screen.Dashboard.route) }, shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.padding(end = 8.dp),
                    content = ComposableSingletonsMainActivityKt.dashboardBadge)
            })
        },
        bottomBar = { if (signedIn) BottomBar(navController, route) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        NavHost(navController, if (signedIn) Screen.Home.route else Screen.Auth.route, Modifier.padding(padding)) {
            composable(Screen.Auth.route) { AuthScreen(viewModel, authManager) }
            // HomeScreen gets openCampaign for campaign ids and a trailing lambda that opens the
            // scheduled list.
            composable(Screen.Home.route) { HomeScreen(viewModel, openCampaign) { open(Screen.Scheduled.route) } }
            composable(Screen.Contacts.route) { ContactsScreen(viewModel) { open(Screen.Home.route) } }
            composable(Screen.Templates.route) { TemplatesScreen(viewModel) { open(Screen.Home.route) } }
            composable(Screen.History.route) { HistoryScreen(viewModel, openCampaign) }
            composable(Screen.Scheduled.route) { ScheduledMessagesScreen(viewModel, openCampaign) }
            composable(Screen.Settings.route) {
                SettingsScreen(viewModel, { open(Screen.Scheduled.route) }) { open(Screen.BatteryGuide.route) }
            }
            composable(Screen.BatteryGuide.route) { BatteryGuideScreen() }
            composable(Screen.Dashboard.route) { DashboardScreen(viewModel, openCampaign) }
            // The argument is typed Long; when the entry has no arguments the screen gets campaign
            // id 0.
            composable(Screen.LiveCampaign.route, listOf(navArgument("campaignId") { type = NavType.LongType })) {
                CampaignExecutionScreen(viewModel, it.arguments?.getLong("campaignId") ?: 0L)
            }
        }
    }
}

@Composable
private fun BottomBar(navController: NavHostController, route: String?) {
    NavigationBar {
        Screen.bottomNavItems.forEach { screen ->
            NavigationBarItem(
                selected = route == screen.route,
                onClick = {
                    navController.navigate(screen.route) {
                        // Tabs pop back to Home with saveState and return with restoreState, so
                        // each tab keeps its state and Home stays the root that Back returns to.
                        popUpTo(Screen.Home.route) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { screen.icon?.let { Icon(it, contentDescription = null) } },
                label = { Text(screen.title) }
            )
        }
    }
}
