package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Spinner
import com.jallarix.castsink.airplay.MirrorQuality
import com.jallarix.castsink.ui.StandbyActivity
import java.io.File
import java.net.URL

open class BaseActivity : Activity()

object Tasks {
	fun runInBackground(name: String, r: Runnable) {
		Thread(r, name).apply { isDaemon = true }.start()
	}
}

/** 下载待机背景；内容有变化时写入 file 并让待机界面重新加载 */
class BackgroundLoader(
	private val activity: StandbyActivity,
	private val url: String,
	private val file: File,
) : Runnable {
	override fun run() {
		val bytes = runCatching {
			URL(url).openConnection().run {
				connectTimeout = 10_000
				readTimeout = 15_000
				getInputStream().use { it.readBytes() }
			}
		}.getOrElse {
			AppLog.log("待机背景下载失败：${it.message}")
			return
		}
		if (file.exists() && file.readBytes().contentEquals(bytes)) return
		file.writeBytes(bytes)
		AppLog.log("待机背景已更新")
		FunctionAdapter(4, activity).invoke()
	}
}

/** 保存投屏设置：各下拉框位置对应的取值与镜像清晰度 */
class SaveSettingsListener(
	private val settings: CastSettings,
	private val context: Context,
	private val engine: Spinner,
	private val decode: Spinner,
	private val aspect: Spinner,
	private val quality: Spinner,
) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface?, which: Int) {
		settings.prefs.edit()
			.putString("player_engine", AppConfig.engineValues[engine.selectedItemPosition])
			.putString("player_decode", AppConfig.decodeValues[decode.selectedItemPosition])
			.putString("player_aspect", AppConfig.aspectValues[aspect.selectedItemPosition])
			.apply()
		MirrorQuality.setUiPosition(context, quality.selectedItemPosition)
		AppLog.log("投屏设置已保存")
	}
}
