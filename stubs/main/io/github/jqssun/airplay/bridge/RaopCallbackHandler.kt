// Stand-in for the native AirPlay receiver's callback interface (the receiver can't be had here):
// the calls NativeBridge makes into the engine.
package io.github.jqssun.airplay.bridge

import java.io.IOException

interface RaopCallbackHandler {
    @Throws(IOException::class)
    fun onVideoData(data: ByteArray, ntpTimeNs: Long, isH265: Boolean)
    fun onAudioData(data: ByteArray, ct: Int, ntpTimeNs: Long, seqNum: Int)
    fun onConnectionInit()
    fun onConnectionDestroy()
    fun onConnectionReset(reason: Int)
    fun onDisplayPin(pin: String)
    fun onAudioFormat(ct: Int, spf: Int, usingScreen: Boolean)
    fun onAudioOnly(audioOnly: Boolean)
    fun onMetadata(data: ByteArray)
    fun onCoverArt(data: ByteArray)
    fun onProgress(start: Long, curr: Long, end: Long)
    fun onDacpId(dacpId: String, activeRemote: String)
    fun onVideoSize(srcW: Float, srcH: Float, w: Float, h: Float)
    fun onVolumeChange(volume: Float)
}
