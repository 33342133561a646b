/*
 * Robolectric tests of the Miracast engine: its Wi-Fi Display registration through
 * ShadowWfdP2pManager, the RTSP exchange a WFD source runs against the sink's server, RTP-over-UDP
 * transport streams reaching a decoder registered on ShadowMediaCodec, and session teardown.
 * Source plays the source side over a loopback socket, and ts, pes and rtp build the media packets
 * by hand.
 */
package com.jallarix.castsink

import android.graphics.SurfaceTexture
import android.view.Surface
import java.io.BufferedReader
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import unnamed.AppContextHolder
import unnamed.MiracastCastEngine
import unnamed.MirrorState
import unnamed.RtspServer
import unnamed.ShadowWfdP2pManager
import unnamed.StreamSink

@RunWith(RobolectricTestRunner::class)
class MiracastTest {

    private val engine get() = app().engines[2] as MiracastCastEngine

    companion object {
        /** The RTSP server binds on its own thread: waits until it listens. */
        fun connect(): Socket {
            var socket: Socket? = null
            // Retries the connect on each pumpUntil pass until it succeeds.
            pumpUntil(what = "RTSP port") { socket = runCatching { Socket("127.0.0.1", RtspServer.PORT) }.getOrNull(); socket != null }
            return socket!!
        }
    }

    @After
    fun deviceAllowsWfd() {
        // Resets refuse after every test, so a refusal set in one test does not carry into the
        // next.
        ShadowWfdP2pManager.refuse = false
    }

    /** A loopback WFD source: its side of the RTSP exchange. */
    private class Source : AutoCloseable {
        val socket = connect()
        /**
         * ISO-8859-1 maps each byte to one char, so Content-Length byte counts match the chars
         * read.
         */
        private val reader: BufferedReader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)

        fun send(start: String, cseq: Int, body: String = "", extra: String = "") {
            val length = if (body.isEmpty()) "" else "Content-Type: text/parameters\r\nContent-Length: ${body.length}\r\n"
            socket.getOutputStream().write("$start\r\nCSeq: $cseq\r\n$extra$length\r\n$body".toByteArray())
        }

        fun read(): String {
            // Header lines are read up to the blank line; the body then takes Content-Length
            // chars, or none when the header is absent.
            val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n")
            val length = Regex("Content-Length: (\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
            return head + "\n" + String(CharArray(length).also { reader.read(it) })
        }

        fun setParameter(cseq: Int, body: String) = send("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0", cseq, body)

        /** M1 to M7; returns once the sink has asked to PLAY and been answered. */
        fun negotiate() {
            clearLog()
            // M1 is the source's OPTIONS. The sink answers, then sends its own OPTIONS (M2), which
            // the source answers with its methods.
            send("OPTIONS * RTSP/1.0", 1, extra = "Require: org.wfa.wfd1.0\r\nUser-Agent: Test Laptop\r\n")
            assertTrue("Public: org.wfa.wfd1.0" in read())
            assertTrue(read().startsWith("OPTIONS * RTSP/1.0"))
            send("RTSP/1.0 200 OK", 1, extra = "Public: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY\r\n")
            // M3 asks for formats and ports; the sink must offer RTP port 19000, where the tests
            // later send media.
            send("GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0", 2, "wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\n")
            val m3 = read()
            assertTrue("wfd_client_rtp_ports: RTP/AVP/UDP;unicast 19000 0 mode=play" in m3 && "wfd_audio_codecs: " in m3)
            // M4 sets the video format and presentation URL. The engine takes 1920x1080 from this
            // format, as the final log line and engine.width and engine.height confirm.
            setParameter(3, "wfd_video_formats: 00 00 01 01 00000080 00000000 00000000 00 0000 0000 00 none none\r\n" +
                "wfd_presentation_URL: rtsp://127.0.0.1/wfd1.0/streamid=0 none\r\n")
            assertTrue(read().startsWith("RTSP/1.0 200 OK"))
            // M5 triggers SETUP: the sink answers 200, then sends SETUP (M6) to the presentation
            // URL with client_port=19000.
            setParameter(4, "wfd_trigger_method: SETUP\r\n")
            assertTrue(read().startsWith("RTSP/1.0 200 OK"))
            val setup = read()
            assertTrue(setup.startsWith("SETUP rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0") && "client_port=19000" in setup)
            // The session id from the SETUP reply must appear in the sink's PLAY (M7); the 200
            // answer to PLAY starts mirroring.
            send("RTSP/1.0 200 OK", 2, extra = "Session: 6B8B4567;timeout=30\r\nTransport: RTP/AVP/UDP;unicast;client_port=19000\r\n")
            assertTrue(read().let { it.startsWith("PLAY ") && "Session: 6B8B4567" in it })
            send("RTSP/1.0 200 OK", 3)
            waitForLog("Miracast: 开始镜像 Test Laptop 1920x1080")
        }

        override fun close() = socket.close()
    }

    /** A transport stream packet; short payloads are padded with an adaptation field. */
    private fun ts(pid: Int, start: Boolean, payload: ByteArray): ByteArray {
        val packet = ByteArray(188) { 0xFF.toByte() }
        packet[0] = 0x47
        // 0x40 is payload_unit_start. The PID's upper bits share this byte, and toByte on the next
        // line keeps only its low 8 bits.
        packet[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        packet[3] = 0x30
        // The adaptation field length fills the packet: 4 header bytes, 1 length byte, the field
        // and the payload make 188, so a 6-byte payload gets length 177.
        packet[4] = (183 - payload.size).toByte()
        // A non-empty adaptation field needs a flags byte, set to 0; its remaining bytes keep the
        // 0xFF fill.
        if (payload.size < 183) packet[5] = 0
        payload.copyInto(packet, 188 - payload.size)
        return packet
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private val pat = bytes(0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00, 1, 2, 3, 4)
    private val pmt = bytes(0, 2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x1B, 0xE1, 0x01, 0xF0, 0, 1, 2, 3, 4)
    private fun pes(unit: ByteArray) = bytes(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, 0x21, 0, 1, 0, 1) + unit
    /**
     * A 12-byte RTP header is prepended to the TS packets of one datagram.
     */
    private fun rtp(vararg packets: ByteArray) = bytes(0x80, 33, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1) + packets.reduce(ByteArray::plus)
    private val units = (1..3).map { bytes(0, 0, 0, 1, 0x65, it) }

    @Test
    fun startRegistersAsWfdSinkOrSaysWhyNot() {
        waitForLog("Miracast 引擎启动：已作为无线显示设备广播")
        val info = ShadowWfdP2pManager.lastInfo!!
        assertTrue(info.isEnabled && info.isSessionAvailable)
        assertEquals(listOf(1, 7236, 50), listOf(info.deviceType, info.controlPort, info.maxThroughput))
        connect().close()
        engine.stop()
        ShadowWfdP2pManager.refuse = true
        engine.start(AppContextHolder(app().castHost))
        waitForLog("Miracast: 缺 CONFIGURE_WIFI_DISPLAY 系统权限")
        assertTrue(logLines().last().startsWith("Miracast: 引擎未启动"))
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", RtspServer.PORT) }
        ShadowWfdP2pManager.refuse = false
        engine.start(AppContextHolder(app().castHost))
        connect().close()
    }

    @Test
    fun negotiatedSourceStreamsOntoTheMirrorSurface() {
        val decoded = Collections.synchronizedList(ArrayList<ByteArray>())
        // Each input buffer handed to the registered decoder is copied into decoded. The list is
        // synchronized because it is written from the codec side and read by pumpUntil.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, _ ->
            decoded += ByteArray(input.remaining()).also { input.get(it) }
        })
        MirrorState.surface = Surface(SurfaceTexture(0))
        Source().use { source ->
            source.negotiate()
            assertEquals("MIRROR_SCREEN", startNextActivity().intent.getStringExtra("kind"))
            assertEquals(1920 to 1080, engine.width to engine.height)
            // The first datagram carries the PAT, the PMT on 0x100 and the first PES on 0x101; the
            // other two carry one PES each. All go to port 19000.
            DatagramSocket().use { udp ->
                for (datagram in listOf(rtp(ts(0, true, pat), ts(0x100, true, pmt), ts(0x101, true, pes(units[0]))),
                    rtp(ts(0x101, true, pes(units[1]))), rtp(ts(0x101, true, pes(units[2]))))) {
                    udp.send(DatagramPacket(datagram, datagram.size, InetAddress.getLoopbackAddress(), 19000))
                }
            }
            // Only two of the three units decode: a PES is released when the next payload-unit
            // start on its PID arrives, so the third stays held.
            pumpUntil(what = "decoded units") { decoded.size == 2 }
            assertArrayEquals(units[0], decoded[0])
            assertArrayEquals(units[1], decoded[1])
        }
    }

    @Test
    fun teardownOrDisconnectEndsTheSession() {
        Source().use { source ->
            source.negotiate()
            // A TEARDOWN trigger is answered with 200, followed by a TEARDOWN request from the
            // sink.
            source.setParameter(5, "wfd_trigger_method: TEARDOWN\r\n")
            assertTrue(source.read().startsWith("RTSP/1.0 200 OK"))
            assertTrue(source.read().startsWith("TEARDOWN rtsp://127.0.0.1/wfd1.0/streamid=0"))
            pumpUntil { app().castHost.commandBus.current == null && engine.udpSender == null }
        }
        waitForLog("（SOURCE_DISCONNECTED）")
        // A second source shows that dropping the RTSP socket alone also ends the session.
        Source().use { it.negotiate() }
        pumpUntil { app().castHost.commandBus.current == null && engine.wfdSession == null }
    }

    @Test
    fun stopReleasesMediaAndRtsp() {
        Source().use { source ->
            source.negotiate()
            // The UDP socket is taken before stop so its state can be checked afterwards.
            val udp = engine.udpSender!!.socket!!
            engine.stop()
            assertTrue(udp.isClosed)
            assertNull(engine.wfdSession)
            assertThrows(ConnectException::class.java) { Socket("127.0.0.1", RtspServer.PORT) }
        }
    }

    @Test
    fun rtspParametersAndRtpTsUnwrapping() {
        // Lines split at the first colon-space; a line without one is dropped, and later colons
        // stay in the value.
        assertEquals(mapOf("a" to "1", "wfd_x" to "b: c"), RtspServer.parseParameters("a: 1\r\nnoise\r\nwfd_x: b: c\r\n"))
        // The format with 00000060 gives 1280x720. One with the first mask zero and the second
        // set, or none, gives null.
        assertEquals(1280 to 720, RtspServer.videoSize("00 00 01 01 00000060 00000000 00000000 00 0000 0000 00 none none"))
        assertNull(RtspServer.videoSize("00 00 01 01 00000000 00000001 00000000 00 0000 0000 00 none none"))
        assertNull(RtspServer.videoSize("none"))
        val sink = StreamSink(1280, 720)
        assertTrue(sink.unwrap(bytes(0x40) + ByteArray(200)).isEmpty())
        // CSRC and header extension are skipped; a packet without the sync byte is ignored
        val header = bytes(0x91, 33, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 9, 9, 9, 9, 0xBE, 0xDE, 0, 1, 7, 7, 7, 7)
        val broken = ts(0x101, true, pes(units[2])).also { it[0] = 0 }
        assertTrue(sink.unwrap(header + ts(0, true, pat) + ts(0x100, true, pmt) + ts(0x101, true, pes(units[0]))).isEmpty())
        // The continuation byte 0x42 joins unit 0, and the packet without a sync byte is skipped.
        // Unit 1's start then releases unit 0 plus 0x42 as the single output.
        val out = sink.unwrap(header + ts(0x101, false, bytes(0x42)) + broken + ts(0x101, true, pes(units[1])))
        assertArrayEquals(units[0] + bytes(0x42), out.single())
    }
}
