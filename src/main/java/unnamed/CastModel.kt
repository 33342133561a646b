package unnamed

/** 引擎拿到的宿主上下文 */
interface AppContext

class AppContextHolder(val host: CastHost) : AppContext

interface CastEngine {
	val protocol: CastProtocol
	fun start(context: AppContext)
	fun stop()
}

enum class CastProtocol { AIRPLAY, DLNA, MIRACAST }

enum class MediaKind { VIDEO, AUDIO, IMAGE, MIRROR_SCREEN }

enum class StopReason { USER_STOP, SOURCE_DISCONNECTED }

data class RemoteDevice(val id: String, val name: String, val address: String, val protocol: CastProtocol)

data class RoomInfo(val name: String)

/** 一次投屏会话；callback 在会话结束时被通知 */
open class CastSession(
	val id: String,
	val source: RemoteDevice,
	val mediaType: MediaKind,
	val callback: SessionCallback?,
)

class MediaMetadata(val title: String?, val uri: String)

interface StatusListener {
	fun onStatusChanged(roomBound: Boolean, room: RoomInfo?)
}
