/*
 * Test helpers: access to the app singleton and its preference files, looper pumping with a
 * timeout, snapshots of AppLog's recent lines, and capture of the activities the app starts.
 * pumpUntil is the shared wait that the other waits are built on.
 */
package com.jallarix.castsink

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AppLog

fun app(): CastSinkApp = CastSinkApp.instance

/**
 * The default file is the app's main preferences; the license test passes "castsink_license".
 */
fun prefs(name: String = "castsink_app"): SharedPreferences = app().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs the main looper (and lets other threads work) until [done] holds, or fails after [ms]. */
fun pumpUntil(ms: Long = 5000, what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    // The condition is checked before any pumping, so a wait that already holds returns at once.
    while (!done()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        // Moves the main looper's clock forward 20 ms so that delayed posts run. The real sleep
        // then gives background threads time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * Copies the lines while holding AppLog's monitor, so the returned list stays fixed while logging
 * goes on.
 */
fun logLines(): List<String> = synchronized(AppLog) { AppLog.recentLines.toList() }

/** Forgets the lines so far, so that a wait sees only what comes next. */
fun clearLog() = synchronized(AppLog) { AppLog.recentLines.clear() }

fun waitForLog(text: String, ms: Long = 5000) = pumpUntil(ms, "log '$text'") { logLines().any { text in it } }

/** Waits for the app to start an activity, then creates it as the system would. */
fun startNextActivity(): Activity {
    // Peeking leaves the start queued; nextStartedActivity then removes it, so the same start is
    // never returned twice.
    pumpUntil(what = "an activity start") { shadowOf(app()).peekNextStartedActivity() != null }
    val intent = shadowOf(app()).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // The activity is built with the captured intent, so getIntent() returns what the app sent.
    return Robolectric.buildActivity(type, intent).setup().get()
}
