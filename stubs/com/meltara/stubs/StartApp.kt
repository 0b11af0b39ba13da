/*
 * The start: Robolectric stands in for the phone. It installs the device stand-ins, launches
 * MainActivity as the launcher would (or with the deep link given as -Dlink=…), lets it settle,
 * touches the screen as -Dtouch=… says (README), and saves a PNG of the screen under target/.
 * Run through the README's start command.
 */
package com.meltara.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Lets the phone run for a while, its clock moving on with real time: the main looper, so
     * answers from background threads, delays and frames run, and Compose's own clock.
     */
    private fun settle(duration: Duration) {
        val end = System.nanoTime() + duration.toNanos()
        while (System.nanoTime() < end) {
            compose.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        Phone.prepare()
        // A backend stand-in already running alone (README) keeps its state; else one starts here.
        if (runCatching { java.net.Socket("127.0.0.1", Backend.appPort()).close() }.isFailure) Backend.fresh()
        // The phone's Bluetooth is on and allowed, with the seeded Bluetooth door in range.
        ParkingDoorStandIn.bluetooth(on = true)
        ParkingDoorStandIn.grantPermissions()
        ParkingDoorStandIn.place("1A2B3C4D", "00112233445566778899")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle(Duration.ofSeconds(3))
            // "Label=value" types into that field; anything else taps what shows that text or
            // description. Tapping a door's hold button holds it for its 3 s.
            System.getProperty("touch").orEmpty().split(';').filter(String::isNotBlank).forEach { step ->
                val target = if ('=' in step) hasSetTextAction() and hasText(step.substringBefore('=')) else hasText(step) or hasContentDescription(step)
                compose.waitUntil(20_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
                val node = compose.onAllNodes(target)[0].also { runCatching { it.performScrollTo() } }
                // A tap is the node's click action, as accessibility gives it: a finger lifted at
                // once would cancel a hold.
                if ('=' in step) node.performTextReplacement(step.substringAfter('=')) else node.performSemanticsAction(SemanticsActions.OnClick)
                settle(Duration.ofSeconds(4))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png").absoluteFile
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot of the start screen: $file")
            }
        }
    }
}

/** What the host does for every run, the start's and the tests' alike. */
object Phone {
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        ManifestProviders.start()
    }
}
