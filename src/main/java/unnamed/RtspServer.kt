package unnamed

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

/**
 * WFD Sink 的 RTSP 控制面（TCP 7236）：信源连入后走 M1–M7 协商，PLAY 成功后开始镜像；
 * TEARDOWN 或连接断开时结束本次镜像，然后等下一个信源。
 */
class RtspServer(private val callback: CallbackAdapter) {
	@Volatile
	var running = false

	@Volatile
	var serverSocket: ServerSocket? = null

	fun run() {
		try {
			val server = ServerSocket()
			server.reuseAddress = true
			server.bind(InetSocketAddress(PORT))
			serverSocket = server
			server.use {
				while (running) {
					val client = server.accept()
					AppLog.log("Miracast: 信源已连接 ${client.inetAddress.hostAddress}")
					runCatching { client.use { negotiate(it) } }
					callback.teardown()
				}
			}
		} catch (e: IOException) {
			if (running) AppLog.log("Miracast: RTSP 服务异常 ${e.message}")
		}
	}

	private class Message(val startLine: String, val headers: Map<String, String>, val body: String)

	private fun negotiate(socket: Socket) {
		val input = DataInputStream(socket.getInputStream().buffered())
		val out = socket.getOutputStream()
		var cseq = 0
		var pending: String? = null
		var url = "rtsp://localhost/wfd1.0/streamid=0"
		var session = ""
		var size = 1280 to 720
		var name = socket.inetAddress.hostAddress ?: "?"

		fun request(method: String, uri: String, header: String) {
			pending = method
			write(out, "$method $uri RTSP/1.0\r\nCSeq: ${++cseq}\r\n$header\r\n\r\n")
		}

		while (true) {
			val msg = readMessage(input) ?: return
			if (msg.startLine.startsWith("RTSP/")) {
				// 本端请求（M2 / M6 / M7）的应答
				when (pending) {
					"SETUP" -> {
						session = msg.headers["session"]?.substringBefore(';')?.trim() ?: ""
						request("PLAY", url, "Session: $session")
					}
					"PLAY" -> {
						pending = null
						callback.play(size.first, size.second, name)
					}
					else -> pending = null
				}
				continue
			}
			val method = msg.startLine.substringBefore(' ')
			msg.headers["user-agent"]?.let { name = it }
			val params = parseParameters(msg.body)
			val reply = StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ${msg.headers["cseq"] ?: "0"}\r\n")
			if (method == "OPTIONS") reply.append("Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n")
			// M3 带参数名时回本端能力；空的 GET_PARAMETER 是保活
			val body = if (method == "GET_PARAMETER" && msg.body.isNotBlank()) SINK_PARAMETERS else ""
			if (body.isNotEmpty()) reply.append("Content-Type: text/parameters\r\nContent-Length: ${body.length}\r\n")
			write(out, reply.append("\r\n").append(body).toString())
			when (method) {
				"OPTIONS" -> request("OPTIONS", "*", "Require: org.wfa.wfd1.0")
				"SET_PARAMETER" -> {
					params["wfd_presentation_URL"]?.let { url = it.substringBefore(' ') }
					params["wfd_video_formats"]?.let { videoSize(it) }?.let { size = it }
					when (params["wfd_trigger_method"]) {
						"SETUP" -> request("SETUP", url, "Transport: RTP/AVP/UDP;unicast;client_port=$RTP_PORT")
						"TEARDOWN" -> {
							request("TEARDOWN", url, "Session: $session")
							return
						}
					}
				}
				"TEARDOWN" -> return
			}
		}
	}

	private fun write(out: OutputStream, text: String) {
		out.write(text.toByteArray(Charsets.UTF_8))
		out.flush()
	}

	private fun readMessage(input: DataInputStream): Message? {
		var start = readLine(input) ?: return null
		while (start.isEmpty()) start = readLine(input) ?: return null
		val headers = HashMap<String, String>()
		while (true) {
			val line = readLine(input) ?: return null
			if (line.isEmpty()) break
			headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
		}
		val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
		input.readFully(body)
		return Message(start, headers, String(body, Charsets.UTF_8))
	}

	private fun readLine(input: InputStream): String? {
		val line = StringBuilder()
		while (true) {
			val c = input.read()
			if (c < 0) return if (line.isEmpty()) null else line.toString()
			if (c == '\n'.code) return line.toString().trimEnd('\r')
			line.append(c.toChar())
		}
	}

	companion object {
		const val PORT = 7236
		const val RTP_PORT = 19000

		/** 本端只报 CEA 分辨率 */
		private const val SINK_PARAMETERS =
			"wfd_video_formats: 00 00 01 01 0001FFFF 00000000 00000000 00 0000 0000 00 none none\r\n" +
				"wfd_audio_codecs: LPCM 00000003 00, AAC 00000001 00\r\n" +
				"wfd_client_rtp_ports: RTP/AVP/UDP;unicast $RTP_PORT 0 mode=play\r\n"

		/** CEA 位图各位对应的分辨率 */
		private val CEA_SIZES = ("640x480 720x480 720x480 720x576 720x576 1280x720 1280x720 1920x1080 " +
			"1920x1080 1920x1080 1280x720 1280x720 1920x1080 1920x1080 1920x1080 1280x720 1920x1080").split(' ')

		/** 每行一个「名: 值」 */
		fun parseParameters(body: String): Map<String, String> =
			body.lineSequence().filter { ':' in it }
				.associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }

		/** 信源在 M4 选定的 wfd_video_formats（CEA 位图中最低的置位）→ 宽高；认不出时为 null */
		fun videoSize(formats: String): Pair<Int, Int>? {
			val cea = formats.trim().split(Regex("\\s+")).getOrNull(4)?.toLongOrNull(16) ?: return null
			val bit = CEA_SIZES.indices.firstOrNull { cea and (1L shl it) != 0L } ?: return null
			val (w, h) = CEA_SIZES[bit].split('x').map { it.toInt() }
			return w to h
		}
	}
}

/** RTSP 回调：PLAY 时开始接收与镜像会话，断开时结束 */
class CallbackAdapter(
	private val engine: MiracastCastEngine,
	private val context: AppContext,
	kind: Int,
	unary: Boolean,
) {
	fun play(width: Int, height: Int, name: String) {
		engine.teardown(context)
		engine.width = width
		engine.height = height
		engine.deviceName = name
		MirrorState.realW = width
		MirrorState.realH = height
		val sink = StreamSink(width, height).also { it.start() }
		engine.streamSink = sink
		engine.udpSender = UdpSender(RtspServer.RTP_PORT, FunctionAdapter(2, sink)).also { it.start() }
		val device = RemoteDevice("miracast-$name", name, "", CastProtocol.MIRACAST)
		val session = CastSession(UUID.randomUUID().toString(), device, MediaKind.MIRROR_SCREEN, null)
		engine.wfdSession = session
		(context as AppContextHolder).host.commandBus.begin(session)
		AppLog.log("Miracast: 开始镜像 $name ${width}x$height")
	}

	fun teardown() = engine.teardown(context)
}
