package unnamed

import android.content.Context
import android.view.Surface
import com.jallarix.castsink.ui.CastPlayerActivity
import com.jallarix.universalcast.R

/** 播放界面的当前状态，由播放界面维护 */
object PlayerState {
	@JvmField
	@Volatile
	var activity: CastPlayerActivity? = null

	@JvmField
	@Volatile
	var duration = 0L

	@JvmField
	@Volatile
	var position = 0L

	@JvmField
	@Volatile
	var playing = false

	/** 告诉手机如何投屏的一行提示 */
	fun pairingHint(ctx: Context): String =
		"手机与「${ctx.getString(R.string.app_name)}」连同一 Wi-Fi：视频 App 点投屏（DLNA）· iPhone 屏幕镜像（AirPlay）· 电脑 Win+K（Miracast）"
}

/** 镜像画面的 Surface 与实际分辨率 */
object MirrorState {
	@Volatile
	var surface: Surface? = null

	@Volatile
	var realW = 0

	@Volatile
	var realH = 0

	@Volatile
	var player: CastPlayerActivity? = null
}

/** 3 停止 / 4 继续 / 5 暂停 */
class PlayerCommand(private val activity: CastPlayerActivity, private val command: Int) : Runnable {
	override fun run() {
		when (command) {
			3 -> activity.stopPlayback()
			4 -> activity.resumePlayback()
			5 -> activity.pausePlayback()
		}
	}
}

class SeekRunnable(private val kind: Int, private val positionMs: Long, private val activity: CastPlayerActivity) : Runnable {
	override fun run() {
		activity.seekTo(positionMs)
	}
}
