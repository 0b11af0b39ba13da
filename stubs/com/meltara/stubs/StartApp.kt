/*
 * The start: Robolectric stands in for the phone. It installs the device stand-ins, launches
 * MainActivity as the launcher would (or with the deep link given as -Dlink=…), lets it settle,
 * and saves a PNG of the screen under target/. Run through the README's start command.
 */
package com.meltara.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.MainActivity
import java.io.File
import java.time.Duration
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
            Phone.settle(Duration.ofSeconds(3))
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

    /** Runs the main looper for a while, so answers from background threads reach the screen. */
    fun settle(duration: Duration) {
        val end = System.nanoTime() + duration.toNanos()
        while (System.nanoTime() < end) {
            // Moves the phone's clock on with real time, so delays and animation frames run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
