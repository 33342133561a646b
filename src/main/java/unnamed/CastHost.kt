package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.jallarix.universalcast.R
import java.util.concurrent.CopyOnWriteArrayList

/** 三个接收引擎共用的宿主：设置、准入策略与会话管理 */
class CastHost(app: Application) {
	val context: Context = app
	val settings = CastSettings(app.getSharedPreferences("castsink_app", Context.MODE_PRIVATE))
	val policy = RoomAccessPolicy(settings)
	val commandBus = CastSessionManager(app)

	/** 设置的 device_name，未设置时为「应用名-设备号末 4 位」 */
	fun deviceName(): String =
		settings.prefs.getString("device_name", null)?.takeIf { it.isNotBlank() }
			?: "${context.getString(R.string.app_name)}-${AppConfig.deviceId(context).takeLast(4).uppercase()}"
}

/** cast_enabled、room_name、standby_bg_url 等由设备管理端写入 castsink_app */
class CastSettings(val prefs: SharedPreferences) {
	fun isEnabled(): Boolean = prefs.getBoolean("cast_enabled", true)

	fun backgroundUrl(): String? = prefs.getString("standby_bg_url", null)
}

class RoomAccessPolicy(private val settings: CastSettings) {
	val isRoomBound: Boolean
		get() = !settings.prefs.getString("room_name", null).isNullOrBlank()

	val listeners = CopyOnWriteArrayList<StatusListener>()

	/** 投屏开关打开时放行 */
	fun isAllowed(device: RemoteDevice): Boolean = settings.isEnabled()
}
