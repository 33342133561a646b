// Stand-in for the native AirPlay receiver, which can't be had here. It speaks no AirPlay: it
// listens on the TCP port, and each connection is one mirroring session made of frames
// [1-byte type][4-byte big-endian length][payload]: type 1 video -> onVideoData, 2 audio ->
// onAudioData, 3 volume (a big-endian float, dB) -> onVolumeChange; EOF -> onConnectionDestroy.
package io.github.jqssun.airplay.bridge

import android.util.Log
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NativeBridge {

    private class Receiver(val handler: RaopCallbackHandler, val mac: ByteArray, val name: String) {
        @Volatile var server: ServerSocket? = null
        @Volatile var client: Socket? = null
        var h265 = false
        var displaySize = ""
    }

    private val receivers = ConcurrentHashMap<Long, Receiver>()
    private val nextHandle = AtomicLong(1)

    fun nativeInit(handler: RaopCallbackHandler, mac: ByteArray, name: String, keyFile: String, a: Boolean, b: Boolean): Long {
        val handle = nextHandle.getAndIncrement()
        receivers[handle] = Receiver(handler, mac, name)
        return handle
    }

    fun nativeSetH265Enabled(handle: Long, enabled: Boolean) {
        receivers[handle]?.h265 = enabled
    }

    fun nativeSetCodecs(handle: Long, alac: Boolean, aac: Boolean) {}

    fun nativeSetDisplaySize(handle: Long, w: Int, h: Int, fps: Int) {
        receivers[handle]?.displaySize = "${w}x$h@$fps"
    }

    /** The port it listens on, or -1 when it can't. */
    fun nativeStart(handle: Long, port: Int): Int {
        val receiver = receivers[handle] ?: return -1
        val server = try {
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        } catch (e: IOException) {
            Log.w("NativeBridge", "listen $port failed: ${e.message}")
            return -1
        }
        receiver.server = server
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                receiver.client = socket
                socket.use { serve(receiver, it) }
                receiver.client = null
            }
        }, "airplay-bridge").apply { isDaemon = true }.start()
        return server.localPort
    }

    private fun serve(receiver: Receiver, socket: Socket) {
        val handler = receiver.handler
        handler.onConnectionInit()
        var seq = 0
        try {
            val input = DataInputStream(socket.getInputStream().buffered())
            while (true) {
                val type = input.read()
                if (type < 0) break
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                when (type) {
                    1 -> handler.onVideoData(payload, System.nanoTime(), receiver.h265)
                    2 -> handler.onAudioData(payload, 0, System.nanoTime(), seq++)
                    3 -> handler.onVolumeChange(ByteBuffer.wrap(payload).float)
                }
            }
        } catch (_: IOException) {
            // EOF, or the connection closed by nativeStop
        }
        // After nativeStop the engine's own stop ends the session, so only a source's EOF reports here.
        if (receiver.server?.isClosed != true) handler.onConnectionDestroy()
    }

    fun nativeStop(handle: Long) {
        receivers[handle]?.let {
            runCatching { it.server?.close() }
            runCatching { it.client?.close() }
        }
    }

    fun nativeDestroy(handle: Long) {
        nativeStop(handle)
        receivers.remove(handle)
    }

    private fun macText(mac: ByteArray) = mac.joinToString(":") { "%02X".format(it) }

    fun nativeGetRaopTxtRecords(handle: Long): Map<String, String>? =
        receivers[handle]?.let { mapOf("txtvers" to "1", "tp" to "UDP", "am" to "AppleTV3,2", "vs" to "220.68") }

    fun nativeGetAirplayTxtRecords(handle: Long): Map<String, String>? =
        receivers[handle]?.let { mapOf("deviceid" to macText(it.mac), "model" to "AppleTV3,2", "srcvers" to "220.68") }

    /** RAOP names itself MAC@name. */
    fun nativeGetRaopServiceName(handle: Long): String? =
        receivers[handle]?.let { macText(it.mac).replace(":", "") + "@" + it.name }

    fun nativeGetServerName(handle: Long): String? = receivers[handle]?.name
}
