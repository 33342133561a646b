package unnamed

import android.content.Context
import java.util.UUID

/** 设备号与播放设置项（播放器为系统 MediaPlayer/VideoView，只列它支持的值） */
object AppConfig {
	val engineValues = listOf("mediaplayer")
	val engineLabels = arrayOf("系统播放器")
	val decodeValues = listOf("hard")
	val decodeLabels = arrayOf("硬解")
	val aspectValues = listOf("auto", "fill")
	val aspectLabels = arrayOf("自动（保持比例）", "拉伸铺满")

	/** 每次安装生成一次并保存 */
	fun deviceId(ctx: Context): String {
		val prefs = ctx.applicationContext.getSharedPreferences("castsink_app", Context.MODE_PRIVATE)
		return prefs.getString("device_id", null)
			?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
	}
}
