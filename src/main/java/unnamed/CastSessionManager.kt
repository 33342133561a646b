package unnamed

import android.content.Context
import android.content.Intent
import com.jallarix.castsink.ui.CastPlayerActivity

/** 当前投屏会话：同一时间只有一个，新会话开始前结束旧会话 */
class CastSessionManager(private val context: Context) {
	@Volatile
	var current: CastSession? = null
		private set

	fun setSession(s: CastSession) {
		current?.takeIf { it !== s }?.let { stop(it, StopReason.USER_STOP) }
		current = s
	}

	/** 打开播放界面播放 meta 的地址 */
	fun load(s: CastSession, meta: MediaMetadata) = openPlayer(s, StringPair(meta.uri, meta.title))

	/** 开始镜像会话并以镜像模式打开播放界面 */
	fun begin(s: CastSession) {
		setSession(s)
		openPlayer(s, null)
	}

	private fun openPlayer(s: CastSession, media: StringPair?) {
		val intent = Intent(context, CastPlayerActivity::class.java)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(CastPlayerActivity.EXTRA_KIND, s.mediaType.name)
		if (media != null) intent.putExtra(CastPlayerActivity.EXTRA_MEDIA, media)
		context.startActivity(intent)
	}

	/** 结束 s（仅当它是当前会话）：通知回调、关闭播放界面 */
	fun stop(s: CastSession, reason: StopReason) {
		synchronized(this) {
			if (current !== s) return
			current = null
		}
		s.callback?.onEnded(s)
		PlayerState.activity?.let { it.runOnUiThread { it.finish() } }
		AppLog.log("会话结束 ${s.source.name}（${reason}）")
	}
}

/** DLNA 会话结束时让渲染服务忘掉它 */
class SessionCallback(private val server: DlnaRenderServer) {
	fun onEnded(s: CastSession) {
		if (server.currentSession === s) server.currentSession = null
	}
}
