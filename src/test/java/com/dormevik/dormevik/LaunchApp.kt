/*
 * Starts the wallet activity under Robolectric with native graphics and prints the test server's
 * base URL, the fragment shown and the visible texts. It then draws the window's decor view into a
 * bitmap and writes it as a PNG under target.
 */
package com.dormevik.dormevik

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: `mvn -B test -Dtest=LaunchApp` runs the app against the server replacement and shows its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        println("server replacement at " + TestSupport.server.baseUrl)
        val activity = TestSupport.startWallet().get()
        val root = activity.window.decorView
        println("shown fragment: " + TestSupport.current(activity)?.javaClass?.simpleName)
        println("visible texts: " + TestSupport.texts(root))
        // Both sizes are raised to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height, which a decor view that was never laid out reports.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the target folder first so opening the output stream does not fail when the
        // folder is missing.
        File("target").mkdirs()
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture of the window: target/launch.png")
    }
}
