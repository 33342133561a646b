/*
 * Drives StandbyActivity, the receiver's idle screen, under Robolectric, and checks a view-model
 * helper. The tests share state through the app singleton and its preference files: "castsink_app"
 * holds the agreement, switches and overrides, and "castsink_license" holds the lease token and
 * the trial start. Most tests build the screen through standby(), which marks the agreement as
 * accepted first. The status test calls onStatusChanged directly and reads the text back. The
 * debug-overlay, background and first-run tests wait on work that finishes later, using pumpUntil
 * or startNextActivity from TestSupport.
 */
package com.jallarix.castsink

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.LayerDrawable
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.activity.ComponentActivity
import com.jallarix.castsink.airplay.MirrorQuality
import com.jallarix.castsink.ui.AgreementActivity
import com.jallarix.castsink.ui.StandbyActivity
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWifiInfo
import unnamed.AppConfig
import unnamed.AppLog
import unnamed.FunctionAdapter
import unnamed.PlayerState
import unnamed.RoomInfo
import unnamed.SavedStateHandlesVM
import unnamed.ViewModel

@RunWith(RobolectricTestRunner::class)
class StandbyActivityTest {

    /**
     * Builds a resumed StandbyActivity with the agreement already marked as accepted, so that it
     * stays open instead of finishing as it does on a first run.
     */
    private fun standby(): StandbyActivity {
        prefs().edit().putBoolean("agreement_accepted", true).commit()
        return Robolectric.buildActivity(StandbyActivity::class.java).setup().get()
    }

    @Test
    fun firstRunShowsAgreementThenStandby() {
        // The test reads preferences and started activities through app(), so app() must be the
        // same object as the Robolectric application that the activity uses.
        assertSame(RuntimeEnvironment.getApplication(), app())
        // The preference is not set yet, so this launch must finish itself and start
        // AgreementActivity.
        val first = Robolectric.buildActivity(StandbyActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        val agreement = startNextActivity() as AgreementActivity
        // Accepting the agreement must store the flag, finish the agreement screen and start
        // StandbyActivity again, which the next startNextActivity picks up.
        agreement.acceptButton.performClick()
        assertTrue(agreement.isFinishing)
        assertTrue(prefs().getBoolean("agreement_accepted", false))
        val shown = startNextActivity() as StandbyActivity
        assertFalse(shown.isFinishing)
        assertEquals(app().castHost.deviceName(), shown.deviceNameView.text.toString())
        // a second launch goes straight to standby
        assertFalse(Robolectric.buildActivity(StandbyActivity::class.java).setup().get().isFinishing)
        // startNextActivity has already taken both earlier starts off the queue, so null here
        // means the second launch started nothing.
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun statusFollowsLeaseTrialSwitchAndRoom() {
        val activity = standby()
        val id = AppConfig.deviceId(activity)
        val license = prefs("castsink_license")
        val now = System.currentTimeMillis()
        // Writing null for lease_token removes the key, which is how "no lease" is set up; each
        // call writes the lease, pushes the room state and returns the status text.
        fun status(lease: String?, roomBound: Boolean = false, room: RoomInfo? = null): String {
            license.edit().putString("lease_token", lease).commit()
            activity.onStatusChanged(roomBound, room)
            return activity.statusView.text.toString()
        }
        // By default the lease is for this device, expires a minute from now, is enabled and has
        // no service end (0).
        fun lease(device: String = id, expires: Long = now + 60_000, enabled: Boolean = true, serviceEnd: Long = 0) =
            JSONObject().put("deviceId", device).put("expiresAtMs", expires).put("enabled", enabled)
                .put("serviceEndMs", serviceEnd).toString()

        // Setting up the activity has already stamped the trial start.
        assertTrue(license.getLong("first_run_ms", 0) > 0)
        assertTrue(status(null).startsWith("请用手机扫码"))
        assertTrue(status(null).endsWith(PlayerState.pairingHint(activity)))
        // A room binding shows the room number even when there is no lease, while the trial runs.
        assertTrue(status(null, true, RoomInfo("101")).startsWith("已就绪（房间 101）"))
        // A valid lease without a room binding still shows the scan prompt.
        assertTrue(status(lease()).startsWith("请用手机扫码"))
        assertTrue(status(lease(enabled = false)).startsWith("投屏已停用"))
        assertTrue(status(lease(serviceEnd = now - 1)).startsWith("服务已到期"))
        // The lease is both expired and disabled, and the expiry text wins. The trial is still
        // running here, so an expired lease is not rescued by the trial.
        assertTrue(status(lease(expires = now - 1, enabled = false)).startsWith("授权已过期"))
        // Moves the trial start back 8 days (691,200,000 ms). From here on, having no lease counts
        // as expired.
        license.edit().putLong("first_run_ms", now - 8L * 24 * 3600 * 1000).commit()
        assertTrue(status(null).startsWith("授权已过期"))
        // Unparsable JSON and a lease for another device id give the same result as having no
        // lease.
        assertTrue(status("{not json").startsWith("授权已过期"))
        assertTrue(status(lease(device = "other")).startsWith("授权已过期"))
        // A room binding with a null room gives the plain ready text, not the form that carries a
        // room number.
        assertTrue(status(lease(), true).startsWith("已就绪："))
        prefs().edit().putBoolean("cast_enabled", false).commit()
        // The cast_enabled switch overrides a valid lease.
        assertTrue(status(lease()).startsWith("投屏已停用"))
    }

    @Test
    fun deviceNameWifiAndPrivacyLines() {
        var activity = standby()
        // The default name ends in four uppercase hex digits.
        assertTrue(activity.deviceNameView.text.matches(Regex("万能投屏-[0-9A-F]{4}")))
        assertEquals("请连接与本设备相同的 Wi-Fi", activity.wifiView.text.toString())
        assertEquals("「万能投屏」无线投屏接收端 · 版本 0.1.0-universal", activity.privacyView.text.toString())
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Lobby")
        shadowOf(app().getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        // The SSID is read when the activity is built, so a fresh activity is needed to see
        // "Lobby".
        assertEquals("请连接 Wi-Fi：Lobby", standby().wifiView.text.toString())
        // Both overrides beat the real SSID and the default name, even though the shadowed SSID
        // "Lobby" is still set.
        prefs().edit().putString("device_name", "大厅电视").putString("wifi_name", "Hotel-5G").commit()
        activity = standby()
        assertEquals("大厅电视", activity.deviceNameView.text.toString())
        assertEquals("请连接 Wi-Fi：Hotel-5G", activity.wifiView.text.toString())
    }

    @Test
    fun debugOverlayShowsLastLogLines() {
        assertEquals(View.GONE, standby().debugView.visibility)
        prefs().edit().putBoolean("debug_overlay", true).commit()
        val activity = standby()
        repeat(20) { AppLog.log("line $it") }
        // The overlay is updated later, so the test pumps until the last line shows up.
        pumpUntil { activity.debugView.text.endsWith("line 19") }
        assertEquals(View.VISIBLE, activity.debugView.visibility)
        // Of the 20 lines, only the last 14 (6 to 19) are shown, one per line.
        assertEquals((6..19).joinToString("\n") { "line $it" }, activity.debugView.text.toString())
    }

    @Test
    fun backgroundIsShownAndRefreshedFromUrl() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        var hits = 0
        // Port 0 lets the server pick a free port, which is read back from listeningPort.
        val server = object : NanoHTTPD(0) {
            override fun serve(session: IHTTPSession): Response {
                hits++
                return newFixedLengthResponse(Response.Status.OK, "image/png", png.inputStream(), png.size.toLong())
            }
        }
        server.start()
        try {
            val file = File(app().filesDir, "standby_bg.img")
            // Nothing is expected to listen on port 1, so this fetch fails; after the wait, no
            // cached file may exist.
            prefs().edit().putString("standby_bg_url", "http://127.0.0.1:1/none.png").commit()
            standby()
            Thread.sleep(500)
            assertFalse(file.exists())
            prefs().edit().putString("standby_bg_url", "http://127.0.0.1:${server.listeningPort}/bg.png").commit()
            val activity = standby()
            // This single launch must make exactly two requests, and the root's background must
            // end up as a LayerDrawable.
            pumpUntil { hits == 2 && activity.rootView.background is LayerDrawable }
            assertTrue(file.readBytes().contentEquals(png))
            // A further wait with no third request shows that the fetching stops after two
            // requests.
            Thread.sleep(500)
            assertEquals(2, hits)
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop()
        }
    }

    @Test
    fun settingsDialogOpensSavesAndCancels() {
        prefs().edit().putString("player_aspect", "fill").putString("player_engine", "unknown").commit()
        val activity = standby()
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
        // Sends DPAD_UP with a real event. DPAD_DOWN is sent below with a null event, which the
        // activity must accept.
        fun up() = activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        repeat(9) { up() }
        // Nine presses are not enough, and the DOWN press resets the count, so the next UP counts
        // as 1.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null)
        up()
        assertNull(dialog())
        repeat(8) { up() }
        // The count is now 9 (1 + 8). Backdating the last press by 4 s makes the tenth press too
        // late, so the count starts again and no dialog opens.
        activity.lastDpadUpMs -= 4000
        up()
        assertNull(dialog())
        // Starting from 1, nine more quick presses reach 10, which opens the dialog.
        repeat(9) { up() }
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        // Reads the four spinners at child indexes 1, 3, 5 and 7 of the dialog's layout.
        fun spinners() = (shadowOf(dialog()).view as LinearLayout).let { l -> (1..7 step 2).map { l.getChildAt(it) as Spinner } }
        fun choose(button: Int) {
            spinners()[2].setSelection(0)
            spinners()[3].setSelection(2)
            dialog().getButton(button).performClick()
            // Runs the work posted by the button click before the preferences are checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null)
        // The saved "fill" aspect and the unknown engine give these starting positions.
        assertEquals(listOf(0, 0, 1, 0), spinners().map { it.selectedItemPosition })
        // Cancelling leaves every preference as it was, even though two spinners were changed.
        choose(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("fill", prefs().getString("player_aspect", null))
        // Clicking the title is a third way to open the dialog, after ten UP presses and MENU.
        activity.findViewById<View>(com.jallarix.universalcast.R.id.tv_title).performClick()
        choose(AlertDialog.BUTTON_POSITIVE)
        assertEquals("auto", prefs().getString("player_aspect", null))
        assertEquals("mediaplayer", prefs().getString("player_engine", null))
        // Saving with spinner 2 at 0 and spinner 3 at 2 stores "auto" and "mediaplayer", and fixes
        // mirror quality at 720p.
        assertEquals("720p", MirrorQuality.fixedLevel(activity).name)
    }

    @Test
    fun savedStateHandlesViewModelIsCreatedOnceAndReused() {
        val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
        var cleared = false
        // Puts a foreign ViewModel under the key that the helper uses, to see whether the helper
        // replaces it and clears it.
        owner.viewModelStore.map[key] = object : ViewModel() {
            override fun clear() { cleared = true }
        }
        // The helper must put a SavedStateHandlesVM in place of the foreign entry and call clear()
        // on the old one.
        val first = FunctionAdapter(3, owner).invoke()
        assertTrue(first is SavedStateHandlesVM && cleared)
        // Later calls for the same owner return the stored instance; a different owner gets its
        // own.
        assertSame(first, FunctionAdapter(3, owner).invoke())
        assertSame(first, owner.viewModelStore.map[key])
        assertNotSame(first, FunctionAdapter(3, Robolectric.buildActivity(ComponentActivity::class.java).setup().get()).invoke())
    }
}
