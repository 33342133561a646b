/*
 * Robolectric tests of the native AirPlay engine: service registration and restart, a mirroring
 * session driven over a loopback connection to port 7000, volume messages, shutdown, and the AvcC
 * byte conversions. mirror and frame play the source side, and the checks read the shared log and
 * the activities the app starts.
 */
package com.jallarix.castsink

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.view.Surface
import com.jallarix.castsink.airplay.AirplayNativeEngine
import com.jallarix.castsink.airplay.AvcC
import com.jallarix.castsink.airplay.MirrorQuality
import com.jallarix.castsink.ui.CastPlayerActivity
import java.io.DataOutputStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.AppContextHolder
import unnamed.MirrorState

@RunWith(RobolectricTestRunner::class)
class AirplayTest {

    private val engine get() = app().engines[1] as AirplayNativeEngine

    /** A loopback source on the stand-in bridge's framing. */
    private fun mirror(answer: String = "AirPlay(原生): 收到镜像连接", block: (DataOutputStream) -> Unit) = clearLog().let { Socket("127.0.0.1", 7000) }.use {
        val out = DataOutputStream(it.getOutputStream())
        waitForLog(answer)
        block(out)
    }

    /**
     * One type byte (write keeps the low 8 bits), then a 4-byte big-endian length, then the
     * payload: frame(1, five bytes) puts 10 bytes on the wire.
     */
    private fun DataOutputStream.frame(type: Int, payload: ByteArray) {
        write(type)
        writeInt(payload.size)
        write(payload)
        flush()
    }

    @Test
    fun startListensRegistersAndCanRetry() {
        val name = app().castHost.deviceName()
        val registered = ShadowLog.getLogsForTag("NsdServiceManager").map { it.msg }
        assertTrue(registered.any { Regex("registered _raop._tcp [0-9A-F]{12}@$name port=7000").matches(it) })
        assertTrue("registered _airplay._tcp $name port=7000" in registered)
        // Counts the start line, then starts again while the engine runs and expects no new line,
        // so a second start does nothing.
        val started = logLines().count { it == "AirPlay(原生镜像) 已启动 port=7000" }
        engine.start(AppContextHolder(app().castHost))
        assertEquals(started, logLines().count { it == "AirPlay(原生镜像) 已启动 port=7000" })
        engine.stop()
        MirrorQuality.setUiPosition(app(), 2)
        // Holding port 7000 makes this start fail and leaves the engine stopped. Once the
        // ServerSocket closes, the next start succeeds and logs the quality set just before, 720p
        // for UI position 2.
        ServerSocket(7000).use { engine.start(AppContextHolder(app().castHost)) }
        assertFalse(engine.isRunning())
        engine.start(AppContextHolder(app().castHost))
        assertTrue(engine.isRunning())
        assertEquals("镜像 清晰度=720p", logLines().last { it.startsWith("镜像 清晰度") })
    }

    @Test
    fun mirrorConnectionRunsASessionOnThePlayer() {
        MirrorState.surface = Surface(SurfaceTexture(0))
        lateinit var player: CastPlayerActivity
        mirror { out ->
            player = startNextActivity() as CastPlayerActivity
            assertEquals("MIRROR_SCREEN", player.intent.getStringExtra(CastPlayerActivity.EXTRA_KIND))
            assertTrue(app().castHost.commandBus.current is AirplayNativeEngine.MirrorSession)
            waitForLog("Surface 已挂上解码器")
            // Three type-1 frames each carry one Annex B unit, followed by one type-2 frame. The
            // log line showing 出帧=3 must also show 收=1.
            repeat(3) { out.frame(1, byteArrayOf(0, 0, 0, 1, 0x65)) }
            out.frame(2, ByteArray(8))
            waitForLog("出帧=3", 4000)
            assertTrue(logLines().last { "出帧=3" in it }.contains("收=1"))
        }
        // Closing the socket clears the command bus and finishes the player. Only one quality line
        // is logged since the log was cleared.
        pumpUntil { app().castHost.commandBus.current == null && player.isFinishing }
        waitForLog("（SOURCE_DISCONNECTED）")
        assertEquals(1, logLines().count { it.startsWith("镜像 清晰度") })
        // With cast_enabled false the connection is refused: no session is set and no activity is
        // started.
        prefs().edit().putBoolean("cast_enabled", false).commit()
        mirror("host 未开启,拒绝镜像") {}
        assertNull(app().castHost.commandBus.current)
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun volumeMessagesSetTheMusicStream() {
        val audio = app().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mirror { out ->
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            // Each pair is a decibel value, sent as a big-endian float in a type-3 frame, and the
            // music stream level it must produce, from 15 at 0 dB down to 0 at -144 dB.
            for ((db, level) in listOf(0f to 15, -15f to 10, -40f to 5, -144f to 0)) {
                out.frame(3, ByteBuffer.allocate(4).putFloat(db).array())
                pumpUntil(what = "volume $level") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == level }
            }
        }
    }

    @Test
    fun stopEndsSessionAndReleasesEverything() {
        mirror {
            engine.stop()
            assertFalse(engine.isRunning())
            assertNull(app().castHost.commandBus.current)
            waitForLog("（USER_STOP）")
        }
        assertTrue("unregistered _raop._tcp" in ShadowLog.getLogsForTag("NsdServiceManager").map { it.msg })
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 7000) }
    }

    @Test
    fun avccConversions() {
        val idr = byteArrayOf(0, 0, 0, 1, 0x65, 1)
        // Each 4-byte big-endian length is replaced by the start code 00 00 00 01, so lengths 2
        // and 1 give two units, each behind a start code.
        assertArrayEquals(idr + byteArrayOf(0, 0, 0, 1, 0x41), AvcC.avccToAnnexB(byteArrayOf(0, 0, 0, 2, 0x65, 1, 0, 0, 0, 1, 0x41)))
        // A length of 9 with one byte left, or a zero length, ends conversion and keeps only the
        // units already converted.
        assertArrayEquals(idr, AvcC.avccToAnnexB(byteArrayOf(0, 0, 0, 2, 0x65, 1, 0, 0, 0, 9, 0x41)))
        assertArrayEquals(idr, AvcC.avccToAnnexB(byteArrayOf(0, 0, 0, 2, 0x65, 1, 0, 0, 0, 0, 0x41, 0)))
        // Empty input, or a first length with its top bit set, gives null.
        assertNull(AvcC.avccToAnnexB(ByteArray(0)))
        assertNull(AvcC.avccToAnnexB(byteArrayOf(0x80.toByte(), 0, 0, 1, 0x41)))
        // An avcC record with one SPS (67 42) and one PPS (68), each behind a 2-byte length; the
        // output is both units with start codes.
        val config = byteArrayOf(1, 0x42, 0, 0x1E, 0xFF.toByte(), 0xE1.toByte(), 0, 2, 0x67, 0x42, 1, 0, 1, 0x68)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68), AvcC.toAnnexBParameterSets(config))
        // Cutting the record to 9 bytes leaves the SPS incomplete and gives null; parseResolution
        // also finds no size in this 2-byte SPS.
        assertNull(AvcC.toAnnexBParameterSets(config.copyOf(9)))
        assertNull(AvcC.parseResolution(config))
    }
}
