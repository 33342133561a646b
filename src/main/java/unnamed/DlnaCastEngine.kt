/*
 * Runs a DLNA renderer on the local network: start picks a LAN IPv4 address, loads or creates a
 * stored device id, holds a Wi-Fi multicast lock, then starts the HTTP render server and an SSDP
 * announcer that advertises that server's port. stop undoes these steps and also serves as cleanup
 * after a partial start.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

class DlnaCastEngine : CastEngine {
	override val protocol = CastProtocol.DLNA

	@Volatile
	private var running = false
	private var ssdpAnnouncer: SsdpAnnouncer? = null
	private var httpServer: DlnaRenderServer? = null

	private var multicastLock: WifiManager.MulticastLock? = null

	override fun start(context: AppContext) {
		if (running) return
		val ctx =
			(context as AppContextHolder).host.context.applicationContext

		// 本机 LAN IP
		val ip = runCatching {
			// Takes the first non-loopback IPv4 address in enumeration order; if there is none or
			// the lookup throws, start returns before acquiring anything and running stays false.
			NetworkInterface.getNetworkInterfaces().toList()
				.flatMap { it.inetAddresses.toList() }
				.firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
				?.hostAddress
		}.getOrNull() ?: return

		// UDN 持久化（同一设备重启保持稳定）
		val prefs = ctx.getSharedPreferences("castsink_dlna", Context.MODE_PRIVATE)
		// The also applies only to the newly generated UUID, so a new id is saved only when none
		// is stored, and later starts reuse it.
		val udn = prefs.getString("udn", null) ?: UUID.randomUUID().toString()
			.also { prefs.edit().putString("udn", it).apply() }

		// 多播锁（组播收包所需）
		val wm = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
		multicastLock = wm?.createMulticastLock("castsink-dlna")?.apply {
			setReferenceCounted(true); acquire()
		}

		try {
			// HTTP 渲染服务
			val server = DlnaRenderServer(
				ctx.assets,
				FunctionAdapter(
					0,
					context
				),
				udn,
				context.host.policy,
				context.host.commandBus,
				ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager,
			)
			server.start()
			httpServer = server

			// SSDP 多播通告
			val announcer = SsdpAnnouncer(ip, server.listeningPort, udn)
			// Created after server.start() because it advertises the server's listening port.
			announcer.start()
			ssdpAnnouncer = announcer

			running = true
			AppLog
				.log("DLNA 引擎启动 $ip:${server.listeningPort}")
		} catch (e: Exception) {
			// 启动失败：释放已取得的资源
			AppLog.log("DLNA 引擎启动失败 ${e::class.java.simpleName}: ${e.message}")
			// Releases whatever was already started, including the multicast lock taken before the
			// try; running is still false, so start can be tried again.
			stop()
		}
	}

	override fun stop() {
		running = false
		runCatching { ssdpAnnouncer?.stop() }; ssdpAnnouncer = null
		runCatching { httpServer?.stop() }; httpServer = null
		// Each step is wrapped separately so one failure doesn't skip the rest; the lock is
		// released only while held, matching the single acquire in start.
		runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
		multicastLock = null
	}
}
