/*
 * Holds the Wi-Fi P2P manager, channel and broadcast receiver for a Miracast sink, and tears them
 * down again. Reflective helpers call setters and setWfdInfo that are not reached through the
 * public API. The receiver and the action listener only log P2P state changes and failures. A
 * caller fills the four fields, and release undoes them in reverse order.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** Miracast 所用的 WifiP2p 资源；WifiP2pWfdInfo 等隐藏 API 经反射调用 */
class WifiP2pController {
	var context: Context? = null
	var manager: WifiP2pManager? = null
	var channel: WifiP2pManager.Channel? = null
	var receiver: WifiP2pReceiver? = null

	fun release() {
		// Each step runs in runCatching, so an unregistered receiver or a failing removeGroup
		// still lets the channel close. The fields are nulled afterwards, so a second release does
		// nothing.
		receiver?.let { r -> runCatching { context?.unregisterReceiver(r) } }
		receiver = null
		val c = channel
		if (c != null) {
			runCatching { manager?.removeGroup(c, P2pActionListener(0)) }
			runCatching { c.close() }
		}
		channel = null
		manager = null
	}

	companion object {
		/** API 30 起改名的 setter */
		private val renamed = mapOf("setWfdEnabled" to "setEnabled")

		fun invokeBooleanSetter(target: Any, name: String, value: Boolean) {
			invoke(setter(target, name, Boolean::class.javaPrimitiveType!!), target, value)
		}

		fun invokeIntSetter(target: Any, name: String, value: Int) {
			invoke(setter(target, name, Int::class.javaPrimitiveType!!), target, value)
		}

		fun setWfdInfo(manager: WifiP2pManager, channel: WifiP2pManager.Channel, info: Any, infoCls: Class<*>) {
			// getMethod resolves only a public method with exactly these parameter types, and
			// throws NoSuchMethodException otherwise.
			val method = manager.javaClass.getMethod(
				"setWfdInfo",
				WifiP2pManager.Channel::class.java,
				infoCls,
				WifiP2pManager.ActionListener::class.java,
			)
			invoke(method, manager, channel, info, P2pActionListener(0))
		}

		private fun setter(target: Any, name: String, type: Class<*>): Method = try {
			target.javaClass.getMethod(name, type)
		} catch (e: NoSuchMethodException) {
			val newName = renamed[name]
			// The fallback name is tried only on API 30 and above, and only for names in renamed;
			// otherwise the original NoSuchMethodException propagates. For example, setWfdEnabled
			// on API 29 fails as is.
			if (newName == null || Build.VERSION.SDK_INT < 30) throw e
			target.javaClass.getMethod(newName, type)
		}

		/** 被调方法抛出的异常原样抛出（如缺权限的 SecurityException） */
		private fun invoke(method: Method, target: Any, vararg args: Any?) {
			try {
				method.invoke(target, *args)
			} catch (e: InvocationTargetException) {
				throw e.targetException
			}
		}
	}
}

class WifiP2pReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		when (intent.action) {
			WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
				// A missing extra reads as 0, which is logged as off unless it equals
				// WIFI_P2P_STATE_ENABLED.
				val enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) ==
					WifiP2pManager.WIFI_P2P_STATE_ENABLED
				AppLog.log("Miracast: WifiP2p ${if (enabled) "已开启" else "已关闭"}")
			}
			WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
				@Suppress("DEPRECATION")
				val info = intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
				AppLog.log("Miracast: P2P 连接变化 groupFormed=${info?.groupFormed}")
			}
		}
	}
}

class P2pActionListener(private val kind: Int) : WifiP2pManager.ActionListener {
	override fun onSuccess() {}

	override fun onFailure(reason: Int) {
		AppLog.log("Miracast: P2P 操作失败 reason=$reason")
	}
}
