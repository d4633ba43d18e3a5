/*
 * Looks up the launcher activity through the package manager at run time and loads that class by
 * name, so whichever activity the manifest marks as launcher is the one started. Native graphics
 * mode makes decorView.draw produce real pixels, so the saved image shows the layout as actually
 * drawn.
 */
package org.videolan.YouTube

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import com.ibsoft.power_player.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Starts the app as Android does, from its launcher intent, prints what the screen shows and
 * saves it as target/screen.png. Not a test: run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The cast is unchecked, so a launcher class that is not an Activity fails only inside
        // buildActivity.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()

        println("Started: ${activity.javaClass.name}")
        // Prints null if the activity never loaded a page into its web view.
        println("Web view loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message)

        val decor = activity.window.decorView
        // Sized to the decor view as laid out by setup; createBitmap throws if either size is 0.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless and ignores the quality of 100; the target folder must already exist, as
        // the stream does not create folders.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png")
    }
}
