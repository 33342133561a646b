package unnamed

import org.json.JSONObject

enum class LicenseState { BOOTSTRAP, ALLOWED, EXPIRED, SERVICE_EXPIRED, DISABLED_BY_ADMIN }

class Lease(val deviceId: String, val expiresAtMs: Long, val enabled: Boolean, val serviceEndMs: Long)

object LicenseStore {
	/** JSON 租约 {deviceId, expiresAtMs, enabled, serviceEndMs}；没有或格式不对时为 null */
	fun parseLease(token: String?): Lease? {
		if (token.isNullOrBlank()) return null
		return runCatching {
			val json = JSONObject(token)
			Lease(
				json.getString("deviceId"),
				json.getLong("expiresAtMs"),
				json.getBoolean("enabled"),
				json.optLong("serviceEndMs", 0L),
			)
		}.getOrNull()
	}
}
