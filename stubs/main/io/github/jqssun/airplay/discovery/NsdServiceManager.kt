// Stand-in for the AirPlay receiver's service registration: registers _raop._tcp and _airplay._tcp
// with Android's NsdManager.
package io.github.jqssun.airplay.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log

class NsdServiceManager(private val context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val listeners = ArrayList<NsdManager.RegistrationListener>()
    private var lock: WifiManager.MulticastLock? = null

    fun acquireMulticastLock() {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        lock = wifi?.createMulticastLock("airplay-mdns")?.apply { setReferenceCounted(false); acquire() }
    }

    fun registerRaop(name: String, port: Int, txt: Map<String, String>) = register(name, "_raop._tcp", port, txt)

    fun registerAirplay(name: String, port: Int, txt: Map<String, String>) = register(name, "_airplay._tcp", port, txt)

    private fun register(name: String, type: String, port: Int, txt: Map<String, String>) {
        val info = NsdServiceInfo()
        info.serviceName = name
        info.serviceType = type
        info.port = port
        txt.forEach { (key, value) -> info.setAttribute(key, value) }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.i(TAG, "registered $type ${info.serviceName} port=$port")
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "register $type failed: $errorCode")
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "unregistered $type")
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        listeners.add(listener)
    }

    fun unregisterAll() {
        listeners.forEach { runCatching { nsd.unregisterService(it) } }
        listeners.clear()
    }

    fun release() {
        lock?.takeIf { it.isHeld }?.release()
        lock = null
    }

    private companion object {
        const val TAG = "NsdServiceManager"
    }
}
