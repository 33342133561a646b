/*
 * Runs a Miracast sink. start first makes the device visible over Wi-Fi Direct as a primary Wi-Fi
 * Display sink, then starts an RTSP server on a daemon thread to negotiate with the source. If the
 * display setup fails, the partly built P2P controller is released and start returns with running
 * still false. teardown ends only the current media session (UDP sender and stream sink) and
 * reports it to the command bus, keeping the P2P and RTSP parts up. stop also closes the RTSP
 * server and releases the P2P controller, but it clears wfdSession without reporting it.
 */
package unnamed

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pWfdInfo
import android.os.Looper

// Miracast 引擎：经 WifiP2p 注册为 WFD Sink，需 CONFIGURE_WIFI_DISPLAY 系统权限
class MiracastCastEngine : CastEngine {
	override val protocol = CastProtocol.MIRACAST

	@Volatile
	private var running = false

	private var p2pController: WifiP2pController? = null
	private var rtspServer: RtspServer? = null
	/**
	 * Only teardown reports this session to commandBus before clearing it; stop drops it silently.
	 */
	var wfdSession: CastSession? =
		null // 断开时向 commandBus 上报
	var udpSender: UdpSender? = null
	var streamSink: StreamSink? = null
	var width = 1280
	var height = 720
	var deviceName = "?"


	override fun start(context: AppContext) {
		if (running) return
		val ctx = (context as AppContextHolder).host.context.applicationContext

		// 1) WifiP2p：以无线显示设备（WFD Sink）身份广播自己
		val p2p = WifiP2pController().apply { this.context = ctx }
		val mgr = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
		// Without a WifiP2pManager, no channel or receiver is created and wfdReady is false.
		val wfdReady = if (mgr == null) {
			AppLog.log("Miracast: 无 WifiP2p 服务"); false
		} else {
			p2p.manager = mgr
			val channel = mgr.initialize(ctx, Looper.getMainLooper(), null)
			p2p.channel = channel
			val filter = IntentFilter().apply {
				addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
			}
			val receiver = WifiP2pReceiver()
			p2p.receiver = receiver
			// A failed registration is ignored and setup continues.
			runCatching { ctx.registerReceiver(receiver, filter) }
			// WifiP2pWfdInfo 为隐藏 API，经反射构造并设置
			val ok = runCatching {
				val infoCls = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo")
				val info = infoCls.getDeclaredConstructor().newInstance()
				WifiP2pController.invokeBooleanSetter(info, "setWfdEnabled", true)
				// 作为 Sink 接收投屏
				WifiP2pController.invokeIntSetter(info, "setDeviceType", WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK)
				WifiP2pController.invokeBooleanSetter(info, "setSessionAvailable", true)
				WifiP2pController.invokeIntSetter(info, "setControlPort", RtspServer.PORT)
				WifiP2pController.invokeIntSetter(info, "setMaxThroughput", 50)
				WifiP2pController.setWfdInfo(mgr, channel, info, infoCls)
				AppLog.log("Miracast: 已设为 WFD Sink（控制端口 7236）"); true
			}.getOrElse { e ->
				if (e is SecurityException) {
					AppLog.log("Miracast: 缺 CONFIGURE_WIFI_DISPLAY 系统权限，需系统/特权应用预装")
				} else {
					AppLog.log("Miracast: WFD Sink 设置失败 ${e::class.java.simpleName}")
				}
				false
			}
			// createGroup runs only after the display info was set; if it throws, the error is
			// swallowed and wfdReady is unaffected.
			if (ok) runCatching { mgr.createGroup(channel, P2pActionListener(0)) }
			ok
		}

		// running stays false here, so start can be called again; the receiver and channel are released.
		if (!wfdReady) {
			runCatching { p2p.release() }
			AppLog.log("Miracast: 引擎未启动（WFD Sink 不可用，需系统应用预装）")
			return
		}
		p2pController = p2p

		// 2) RTSP 控制面：在后台守护线程中接受 PC 的协商
		val rtsp = RtspServer(CallbackAdapter(this, context, 22, false))
		if (!rtsp.running) {
			// The flag is set before the thread starts; stop later clears it and closes
			// serverSocket.
			rtsp.running = true
			val thread = Thread(RunnableAdapter(18, rtsp), "wfd-rtsp-sink")
			// As a daemon, this thread alone does not keep the JVM running.
			thread.isDaemon = true
			thread.start()
		}
		rtspServer = rtsp

		running = true
		AppLog.log("Miracast 引擎启动：已作为无线显示设备广播")
	}

	fun teardown(context: AppContext) {
		runCatching {
			udpSender?.let {
				it.running = false
				runCatching { it.socket?.close() }
				it.socket = null
			}
		}
		udpSender = null
		runCatching {
			streamSink?.let {
				it.running = false
				it.thread?.interrupt()
			}
		}
		streamSink = null
		// The session is reported as SOURCE_DISCONNECTED, which requires context to be an
		// AppContextHolder.
		wfdSession?.let { session: CastSession ->
			(context as AppContextHolder).host.commandBus.stop(
				session,
				StopReason.SOURCE_DISCONNECTED,
			)
		}
		wfdSession = null
	}

	override fun stop() {
		running = false
		runCatching {
			udpSender?.let {
				it.running = false
				runCatching { it.socket?.close() }
				it.socket = null
			}
		}
		udpSender = null
		runCatching {
			streamSink?.let {
				it.running = false
				it.thread?.interrupt()
			}
		}
		streamSink = null
		runCatching {
			rtspServer?.let {
				it.running = false
				runCatching { it.serverSocket?.close() }
				it.serverSocket = null
			}
		}
		rtspServer = null
		// Each step sits in its own runCatching so one failure doesn't skip the later cleanup.
		runCatching { p2pController?.release() }
		p2pController = null
		wfdSession = null
	}
}
