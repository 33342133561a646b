package unnamed

import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException

/**
 * SSDP：在 UDP 1900 上应答 M-SEARCH，启动时与定期发 NOTIFY alive，停止时发 byebye。
 * 组地址取系统属性 castsink.ssdp.group（默认 239.255.255.250）。
 */
class SsdpAnnouncer(ip: String, port: Int, private val udn: String) {
	private val group: InetAddress =
		InetAddress.getByName(System.getProperty("castsink.ssdp.group", "239.255.255.250"))
	private val location = "http://$ip:$port/dlna/description.xml"
	private val types = listOf(
		"upnp:rootdevice",
		"uuid:$udn",
		"urn:schemas-upnp-org:device:MediaRenderer:1",
		"urn:schemas-upnp-org:service:AVTransport:1",
		"urn:schemas-upnp-org:service:RenderingControl:1",
		"urn:schemas-upnp-org:service:ConnectionManager:1",
	)

	@Volatile
	private var socket: MulticastSocket? = null

	fun start() {
		val s = MulticastSocket(null)
		s.reuseAddress = true
		s.bind(InetSocketAddress(SSDP_PORT))
		@Suppress("DEPRECATION")
		if (group.isMulticastAddress) s.joinGroup(group)
		s.soTimeout = 1000
		socket = s
		Thread({ loop(s) }, "dlna-ssdp").apply { isDaemon = true }.start()
	}

	fun stop() {
		val s = socket ?: return
		socket = null
		runCatching { notifyAll(s, "ssdp:byebye") }
		s.close()
	}

	private fun loop(s: MulticastSocket) {
		var nextNotify = 0L
		val buf = ByteArray(2048)
		while (socket === s) {
			try {
				if (System.currentTimeMillis() >= nextNotify) {
					notifyAll(s, "ssdp:alive")
					nextNotify = System.currentTimeMillis() + NOTIFY_INTERVAL_MS
				}
				val packet = DatagramPacket(buf, buf.size)
				s.receive(packet)
				answer(s, String(packet.data, 0, packet.length, Charsets.UTF_8), packet.socketAddress)
			} catch (_: SocketTimeoutException) {
			} catch (e: IOException) {
				if (socket !== s) break
			}
		}
	}

	/** M-SEARCH 的 ST 命中本设备类型时逐一回 200 OK */
	private fun answer(s: MulticastSocket, request: String, from: SocketAddress) {
		if (!request.startsWith("M-SEARCH")) return
		val st = request.lineSequence().firstOrNull { it.startsWith("ST:", ignoreCase = true) }
			?.substring(3)?.trim() ?: return
		val hits = if (st == "ssdp:all") types else types.filter { it.equals(st, ignoreCase = true) }
		for (type in hits) {
			send(
				s,
				"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
					"SERVER: Android UPnP/1.0 CastSink/1.0\r\nST: $type\r\nUSN: ${usn(type)}\r\n\r\n",
				from,
			)
		}
	}

	private fun notifyAll(s: MulticastSocket, nts: String) {
		for (type in types) {
			send(
				s,
				"NOTIFY * HTTP/1.1\r\nHOST: ${group.hostAddress}:$SSDP_PORT\r\nCACHE-CONTROL: max-age=1800\r\n" +
					"LOCATION: $location\r\nNT: $type\r\nNTS: $nts\r\nSERVER: Android UPnP/1.0 CastSink/1.0\r\n" +
					"USN: ${usn(type)}\r\n\r\n",
				InetSocketAddress(group, SSDP_PORT),
			)
		}
	}

	private fun usn(type: String) = if (type == "uuid:$udn") type else "uuid:$udn::$type"

	private fun send(s: MulticastSocket, text: String, to: SocketAddress) {
		val bytes = text.toByteArray(Charsets.UTF_8)
		s.send(DatagramPacket(bytes, bytes.size, to))
	}

	private companion object {
		const val SSDP_PORT = 1900
		const val NOTIFY_INTERVAL_MS = 30_000L
	}
}
