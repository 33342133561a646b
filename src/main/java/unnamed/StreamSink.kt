package unnamed

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** 在 RTP 端口收 UDP 包，逐个交给 sink */
class UdpSender(private val port: Int, private val sink: FunctionAdapter) {
	@Volatile
	var running = false

	@Volatile
	var socket: DatagramSocket? = null

	fun start() {
		val s = DatagramSocket(null)
		s.reuseAddress = true
		s.bind(InetSocketAddress(port))
		socket = s
		running = true
		Thread({
			val buf = ByteArray(65536)
			while (running) {
				val packet = DatagramPacket(buf, buf.size)
				try {
					s.receive(packet)
				} catch (_: IOException) {
					break
				}
				sink(buf.copyOf(packet.length))
			}
		}, "wfd-rtp").apply { isDaemon = true }.start()
	}
}

/** RTP → MPEG-TS → H.264，在后台线程用 MediaCodec 解码到 MirrorState.surface */
class StreamSink(private val width: Int, private val height: Int) {
	@Volatile
	var running = false

	@Volatile
	var thread: Thread? = null

	private val queue = LinkedBlockingQueue<ByteArray>(1024)
	private var pmtPid = -1
	private var videoPid = -1
	private val pes = ByteArrayOutputStream()
	private var codec: MediaCodec? = null
	private var codecFailed = false

	fun feed(packet: ByteArray) {
		if (running) queue.offer(packet)
	}

	fun start() {
		running = true
		thread = Thread({
			try {
				while (running) unwrap(queue.take()).forEach(::decode)
			} catch (_: InterruptedException) {
			} finally {
				runCatching { codec?.stop() }
				runCatching { codec?.release() }
				codec = null
			}
		}, "wfd-sink").apply { isDaemon = true }.also { it.start() }
	}

	/** 一个 RTP 包 → 其中已收完整的 H.264 访问单元（Annex B） */
	fun unwrap(packet: ByteArray): List<ByteArray> {
		if (packet.size < 12 || packet[0].toInt() and 0xC0 != 0x80) return emptyList()
		// 固定头 12 字节 + CSRC，再跳过扩展头
		var off = 12 + (packet[0].toInt() and 0x0F) * 4
		if (packet[0].toInt() and 0x10 != 0 && off + 4 <= packet.size) off += 4 + u16(packet, off + 2) * 4
		val units = ArrayList<ByteArray>()
		while (off + 188 <= packet.size) {
			tsPacket(packet, off, units)
			off += 188
		}
		return units
	}

	private fun tsPacket(b: ByteArray, o: Int, units: MutableList<ByteArray>) {
		if (b[o] != 0x47.toByte()) return
		val pid = u16(b, o + 1) and 0x1FFF
		val unitStart = b[o + 1].toInt() and 0x40 != 0
		val adaptation = (b[o + 3].toInt() shr 4) and 3
		val end = o + 188
		var p = o + 4
		if (adaptation and 2 != 0) p += 1 + (b[p].toInt() and 0xFF)
		if (adaptation and 1 == 0 || p >= end) return
		when (pid) {
			0 -> if (unitStart) {
				// PAT：取第一个节目的 PMT PID
				val s = p + 1 + (b[p].toInt() and 0xFF)
				var i = s + 8
				val stop = minOf(s + 3 + (u16(b, s + 1) and 0x0FFF) - 4, end)
				while (i + 4 <= stop) {
					if (u16(b, i) != 0) {
						pmtPid = u16(b, i + 2) and 0x1FFF
						break
					}
					i += 4
				}
			}
			pmtPid -> if (unitStart) {
				// PMT：stream_type 0x1B（H.264）的 PID
				val s = p + 1 + (b[p].toInt() and 0xFF)
				var i = s + 12 + (u16(b, s + 10) and 0x0FFF)
				val stop = minOf(s + 3 + (u16(b, s + 1) and 0x0FFF) - 4, end)
				while (i + 5 <= stop) {
					if (b[i].toInt() and 0xFF == 0x1B) {
						videoPid = u16(b, i + 1) and 0x1FFF
						break
					}
					i += 5 + (u16(b, i + 3) and 0x0FFF)
				}
			}
			videoPid -> {
				if (unitStart) {
					// 新 PES 开始：上一个访问单元已完整；跳过 PES 头
					if (pes.size() > 0) units.add(pes.toByteArray())
					pes.reset()
					p += 9 + (b[p + 8].toInt() and 0xFF)
				}
				if (p < end) pes.write(b, p, end - p)
			}
		}
	}

	private fun decode(unit: ByteArray) {
		val c = codec ?: openCodec() ?: return
		val index = c.dequeueInputBuffer(10_000)
		if (index >= 0) {
			c.getInputBuffer(index)?.put(unit)
			c.queueInputBuffer(index, 0, unit.size, System.nanoTime() / 1000, 0)
		}
		val info = MediaCodec.BufferInfo()
		while (true) {
			val out = c.dequeueOutputBuffer(info, 0)
			if (out >= 0) c.releaseOutputBuffer(out, true)
			else if (out != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break
		}
	}

	/** Surface 就绪后才打开解码器；打开失败只记一次 */
	private fun openCodec(): MediaCodec? {
		val surface = MirrorState.surface ?: return null
		if (codecFailed) return null
		codec = runCatching {
			MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
				configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0)
				start()
			}
		}.onFailure {
			codecFailed = true
			AppLog.log("Miracast: 解码器打开失败 ${it.message}")
		}.getOrNull()
		return codec
	}

	private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
}
