package unnamed

import android.util.Log

/** 应用日志：保留最近若干行供调试浮层显示，同时写入 Logcat；调用方以 AppLog 本身加锁读取 */
object AppLog {
	private const val MAX_LINES = 200

	val recentLines = ArrayDeque<String>()

	@Volatile
	var listener: (() -> Unit)? = null

	fun log(msg: String) {
		synchronized(this) {
			recentLines.addLast(msg)
			while (recentLines.size > MAX_LINES) recentLines.removeFirst()
		}
		Log.i("CastSink", msg)
		listener?.invoke()
	}
}
