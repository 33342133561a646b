/*
 * Robolectric tests of the DLNA renderer over real loopback sockets: SSDP searches and
 * announcements on port 1900, the device and service description documents, and SOAP control of
 * AVTransport, RenderingControl and ConnectionManager. search finds the HTTP port from a LOCATION
 * header, and http and soap build requests on that port. The AVTransport checks follow each action
 * to the player activity, PlayerState and the audio stream.
 */
package com.jallarix.castsink

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.jallarix.castsink.ui.CastPlayerActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppContextHolder
import unnamed.PlayerState
import unnamed.StringPair

@RunWith(RobolectricTestRunner::class)
class DlnaTest {

    /**
     * Collects replies until the socket's timeout fires, so the caller must set soTimeout or this
     * never returns; each reply is cut at 2048 bytes.
     */
    private fun receiveAll(socket: DatagramSocket): List<String> {
        val replies = ArrayList<String>()
        try {
            while (true) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                socket.receive(packet)
                replies += String(packet.data, 0, packet.length)
            }
        } catch (_: SocketTimeoutException) {
        }
        return replies
    }

    private fun search(st: String): List<String> = DatagramSocket().use { s ->
        s.soTimeout = 1000
        val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n".toByteArray()
        // The search goes straight to loopback port 1900, not to the multicast group named in
        // HOST, and replies are gathered until 1 s passes without one.
        s.send(DatagramPacket(msg, msg.size, InetAddress.getLoopbackAddress(), 1900))
        receiveAll(s)
    }

    /**
     * Computed once per test instance from the only rootdevice reply; single throws if there are
     * zero replies or several.
     */
    private val port by lazy { Regex("LOCATION: http://[^:]+:(\\d+)/").find(search("upnp:rootdevice").single())!!.groupValues[1].toInt() }

    private fun http(path: String, action: String? = null, body: String = ""): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        // Any action or body makes a POST with an XML content type; otherwise the request is a
        // plain GET.
        if (action != null || body.isNotEmpty()) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            if (action != null) c.setRequestProperty("SOAPACTION", action)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection throws from inputStream on 4xx and 5xx codes, so error bodies such as
        // SOAP faults are read from errorStream.
        return code to (if (code < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
    }

    /**
     * Every call targets InstanceID 0 and the version-1 service type; args are inserted after it
     * verbatim.
     */
    private fun soap(service: String, action: String, args: String = ""): Pair<Int, String> {
        val urn = "urn:schemas-upnp-org:service:$service:1"
        return http(
            "/$service/control", "\"$urn#$action\"",
            "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                "<u:$action xmlns:u=\"$urn\"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>",
        )
    }

    private fun avt(action: String, args: String = "") = soap("AVTransport", action, args)

    private fun state() = Regex("<CurrentTransportState>(\\w+)<").find(avt("GetTransportInfo").second)!!.groupValues[1]

    private fun setUri(uri: String, meta: String = "") =
        avt("SetAVTransportURI", "<CurrentURI>$uri</CurrentURI><CurrentURIMetaData>$meta</CurrentURIMetaData>")

    /**
     * The DIDL is escaped once to sit inside CurrentURIMetaData. A title written as Tom &amp;amp;
     * Jerry therefore comes out as Tom & Jerry after both layers are unescaped.
     */
    private fun didl(title: String, itemClass: String) =
        "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;$title&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.$itemClass&lt;/upnp:class&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;"

    /** Play, then the player the app opens for it. */
    private fun play(): CastPlayerActivity {
        assertEquals(200, avt("Play", "<Speed>1</Speed>").first)
        return startNextActivity() as CastPlayerActivity
    }

    private fun seek(target: String): Long {
        avt("Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>")
        // Idling the main looper lets the seek reach the player before PlayerState.position is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return PlayerState.position
    }

    @Test
    fun discoveryAnswersSearchesAndAnnounces() {
        val udn = prefs("castsink_dlna").getString("udn", null)!!
        val all = search("ssdp:all")
        // ssdp:all draws six replies, all pointing at the description and all carrying the stored
        // UDN.
        assertEquals(6, all.size)
        assertTrue(all.all { it.startsWith("HTTP/1.1 200 OK") && "/dlna/description.xml\r\n" in it && "USN: uuid:$udn" in it })
        val renderer = search("urn:schemas-upnp-org:device:MediaRenderer:1").single()
        assertTrue("USN: uuid:$udn::urn:schemas-upnp-org:device:MediaRenderer:1\r\n" in renderer)
        // An unbound socket lets reuseAddress be set before bind, so the test can listen on 1900
        // next to the renderer. It then counts six byebye messages on stop and six alive messages
        // on start.
        DatagramSocket(null).use { listener ->
            listener.reuseAddress = true
            listener.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 1900))
            listener.soTimeout = 1000
            val engine = app().engines[0]
            engine.stop()
            assertTrue(receiveAll(listener).count { "NTS: ssdp:byebye" in it && "USN: uuid:$udn" in it } == 6)
            engine.start(AppContextHolder(app().castHost))
            assertTrue(receiveAll(listener).count { it.startsWith("NOTIFY") && "NTS: ssdp:alive" in it } == 6)
        }
        // The UDN survives a stop and a start.
        assertEquals(udn, prefs("castsink_dlna").getString("udn", null))
    }

    @Test
    fun descriptionAndServiceDocuments() {
        // A name containing & and < checks that friendlyName is XML-escaped.
        prefs().edit().putString("device_name", "A&B <TV>").commit()
        val (code, description) = http("/dlna/description.xml")
        assertEquals(200, code)
        assertTrue("<friendlyName>A&amp;B &lt;TV&gt;</friendlyName>" in description)
        assertTrue("<UDN>uuid:${prefs("castsink_dlna").getString("udn", null)}</UDN>" in description)
        for ((service, action) in listOf("AVTransport" to "Seek", "RenderingControl" to "SetVolume", "ConnectionManager" to "GetProtocolInfo")) {
            val (scpdCode, scpd) = http("/dlna/${service}_scpd.xml")
            assertEquals(200, scpdCode)
            assertTrue("<name>$action</name>" in scpd)
        }
        assertEquals(404, http("/dlna/readme.txt").first)
        assertEquals(404, http("/index.html").first)
    }

    @Test
    fun avTransportDrivesThePlayer() {
        assertEquals("NO_MEDIA_PRESENT", state())
        // The URI arrives XML-escaped; the player gets a=1&b=2, while the SOAP responses escape it
        // again.
        setUri("http://media.local/movie.mp4?a=1&amp;b=2", didl("Tom &amp;amp; Jerry", "videoItem.movie"))
        val player = play()
        val media = player.intent.getParcelableExtra<StringPair>(CastPlayerActivity.EXTRA_MEDIA)!!
        assertEquals("http://media.local/movie.mp4?a=1&b=2", media.first)
        assertEquals("Tom & Jerry", media.second)
        assertEquals("VIDEO", player.intent.getStringExtra(CastPlayerActivity.EXTRA_KIND))
        assertEquals(media.first, shadowOf(player.videoView).videoURIString)
        assertEquals("PLAYING", state())
        avt("Pause")
        pumpUntil { state() == "PAUSED_PLAYBACK" }
        avt("Play")
        pumpUntil { state() == "PLAYING" }
        // Play while paused resumes in place; no second activity is started.
        assertTrue(shadowOf(app()).nextStartedActivity == null)
        // 00:01:05.500 seeks to 65,000 ms, because the fraction is dropped.
        assertEquals(65_000L, seek("00:01:05.500"))
        // 3,723,000 ms must come back as TrackDuration 1:02:03.
        PlayerState.duration = 3_723_000L
        val position = avt("GetPositionInfo").second
        assertTrue("<TrackDuration>1:02:03</TrackDuration>" in position && "<TrackURI>${"http://media.local/movie.mp4?a=1&amp;b=2"}</TrackURI>" in position)
        assertTrue("<CurrentURI>http://media.local/movie.mp4?a=1&amp;b=2</CurrentURI>" in avt("GetMediaInfo").second)
        // Closing the player with back resets the transport to NO_MEDIA_PRESENT, as Stop does for
        // the second item.
        @Suppress("DEPRECATION")
        player.onBackPressed()
        assertTrue(player.isFinishing)
        assertEquals("NO_MEDIA_PRESENT", state())
        setUri("http://media.local/song.mp3")
        val second = play()
        assertEquals(200, avt("Stop").first)
        pumpUntil { second.isFinishing }
        assertEquals("NO_MEDIA_PRESENT", state())
    }

    @Test
    fun renderingControlAndConnectionManager() {
        val audio = app().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>50</DesiredVolume>")
        // Volume 50 lands on stream level 8 and reads back as 53, so the percentage survives the
        // round trip only to a whole stream step.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue("<CurrentVolume>53</CurrentVolume>" in soap("RenderingControl", "GetVolume").second)
        // SetMute accepts both 1 and false, and GetMute reports 1 or 0.
        soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")
        assertTrue("<CurrentMute>1</CurrentMute>" in soap("RenderingControl", "GetMute").second)
        soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>false</DesiredMute>")
        assertTrue("<CurrentMute>0</CurrentMute>" in soap("RenderingControl", "GetMute").second)
        assertTrue("http-get:*:video/*:*" in soap("ConnectionManager", "GetProtocolInfo").second)
        assertTrue("<ConnectionIDs>0</ConnectionIDs>" in soap("ConnectionManager", "GetCurrentConnectionIDs").second)
        assertTrue("<Direction>Input</Direction>" in soap("ConnectionManager", "GetCurrentConnectionInfo").second)
    }

    @Test
    fun mediaKindSeekTargetsAndSoapErrors() {
        // Play without a URI is a 500 fault with UPnP error 716.
        val noUri = avt("Play")
        assertEquals(500, noUri.first)
        assertTrue("<errorCode>716</errorCode>" in noUri.second)
        // The kind comes from the DIDL upnp:class when present, otherwise from the file extension
        // regardless of case and query, otherwise VIDEO.
        for ((uri, meta, kind) in listOf(
            Triple("http://h/a", didl("p", "imageItem.photo"), "IMAGE"),
            Triple("http://h/a", didl("s", "audioItem.musicTrack"), "AUDIO"),
            Triple("http://h/pic.JPG?size=2", "", "IMAGE"),
            Triple("http://h/track.flac", "", "AUDIO"),
            Triple("http://h/live", "", "VIDEO"),
        )) {
            setUri(uri, meta)
            assertEquals(kind, play().intent.getStringExtra(CastPlayerActivity.EXTRA_KIND))
        }
        setUri("http://h/v.mp4")
        play()
        // Three fields are read as hours, minutes and seconds, and two as minutes and seconds,
        // with fractions dropped: 2:05.9 gives 125,000 ms. A non-numeric field or a bare number
        // gives position 0.
        assertEquals(3_723_000L, seek("01:02:03"))
        assertEquals(125_000L, seek("2:05.9"))
        assertEquals(0L, seek("1:xx"))
        assertEquals(0L, seek("42"))
        // An unknown action, or a body that names none, is error 401.
        assertTrue("<errorCode>401</errorCode>" in avt("Record").second)
        assertTrue("<errorCode>401</errorCode>" in http("/AVTransport/control", null, "<x/>").second)
        // With casting disabled, every control action and SetAVTransportURI is error 701, and the
        // playback state and URI stay as they were.
        prefs().edit().putBoolean("cast_enabled", false).commit()
        assertTrue("<errorCode>701</errorCode>" in avt("Play").second)
        for (action in listOf("Stop", "Pause", "Seek")) assertTrue("<errorCode>701</errorCode>" in avt(action).second)
        assertTrue("<errorCode>701</errorCode>" in setUri("http://h/other.mp4").second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PLAYING", state())
        assertTrue("<CurrentURI>http://h/v.mp4</CurrentURI>" in avt("GetMediaInfo").second)
    }
}
