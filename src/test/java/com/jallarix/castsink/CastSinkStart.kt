/*
 * Drives the app by hand as a stack of ActivityControllers. open pushes each new activity over the
 * paused one. The polling loop in run clicks through the agreement, opens requested activities,
 * tears down finishing ones and advances the main looper until the deadline, then renders the top
 * window to a PNG.
 */
package com.jallarix.castsink

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.jallarix.castsink.ui.AgreementActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import unnamed.AppLog

/**
 * The start (README), not part of the normal test run: the app under Robolectric as its host.
 * Launches the launcher activity, creates every activity the app starts, clicks the agreement's
 * accept button once, keeps the main looper and the engines running for -Dstart.seconds, prints
 * the log, and writes the screen on show to -Dstart.png (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CastSinkStart {

    private val stack = ArrayList<ActivityController<out Activity>>()

    @Test
    fun run() {
        // Lines logged before the stream is redirected are copied under AppLog's lock and printed
        // first.
        synchronized(AppLog) { AppLog.recentLines.toList() }.forEach { println("I/CastSink: $it") }
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var clicked = false
        // Seconds come from -Dstart.seconds, 30 by default: -Dstart.seconds=5 runs the loop for
        // 5000 ms.
        val deadline = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "30").toLong()
        while (System.currentTimeMillis() < deadline) {
            val top = stack.last().get()
            if (!clicked && top is AgreementActivity) {
                clicked = true
                top.acceptButton.performClick()
            }
            shadowOf(app).nextStartedActivity?.let { open(it) }
            // filter returns a new list, so removing from stack inside this loop is allowed.
            for (controller in stack.filter { it.get().isFinishing }) {
                // The top controller is paused, stopped and destroyed, and the one below is
                // restarted and resumed. Any other controller was already stopped by open, so it
                // is only destroyed.
                if (controller === stack.last()) {
                    controller.pause().stop().destroy()
                    stack.remove(controller)
                    stack.lastOrNull()?.restart()?.start()?.resume()
                } else {
                    controller.destroy()
                    stack.remove(controller)
                }
            }
            // Idles 100 ms of main-looper time, then sleeps 100 ms of real time so work on other
            // threads also progresses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = stack.last().get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen of ${stack.last().get().javaClass.simpleName} written to ${png.absolutePath}")
    }

    /** Creates the activity an intent names, as the system would, over the one on show. */
    private fun open(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the new activity through create, start and resume.
        stack.add(Robolectric.buildActivity(type, intent).setup())
    }
}
