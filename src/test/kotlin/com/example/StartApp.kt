package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (./start.sh, not part of the test suite): the stubs/ servers run on this machine with the app's
 * account server and Infobip settings pointed at them, MainActivity launches under Robolectric, and what its
 * first screen shows is printed, and saved as target/first-screen.png where native graphics runs.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val testApp = TestApp()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        testApp.app.getSharedPreferences("sms_agent_settings", 0).edit()
            .putString("infobip_base_url", TestServers.infobip.baseUrl).commit()
        compose.waitForIdle()
        println("Account server: ${TestServers.accounts.baseUrl}  Infobip: ${TestServers.infobip.baseUrl}")
        println(compose.onRoot(useUnmergedTree = true).printToString())
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/first-screen.png")
        }
    }
}
