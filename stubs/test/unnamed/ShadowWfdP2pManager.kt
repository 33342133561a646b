// Device stand-in: Robolectric lacks the hidden WifiP2pManager.setWfdInfo call (its Channel has no
// listener map). This shadow of that one call answers as a device holding CONFIGURE_WIFI_DISPLAY
// would, or, with refuse set, as one without it (SecurityException).
package unnamed

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pWfdInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWfdP2pManager : ShadowWifiP2pManager() {

    @Implementation
    fun setWfdInfo(channel: WifiP2pManager.Channel, info: WifiP2pWfdInfo, listener: WifiP2pManager.ActionListener?) {
        if (refuse) throw SecurityException("Wifi Display Permission denied for uid")
        lastInfo = info
        // This answers at once, on the calling thread. The platform answers later, through the
        // channel's looper.
        listener?.onSuccess()
    }

    companion object {
        @JvmStatic var refuse = false
        @JvmStatic var lastInfo: WifiP2pWfdInfo? = null
    }
}
