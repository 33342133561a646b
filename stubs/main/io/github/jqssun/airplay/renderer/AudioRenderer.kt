// Stand-in for the AirPlay receiver's audio renderer: it keeps its volume and counts the packets it
// is fed; it decodes and plays nothing.
package io.github.jqssun.airplay.renderer

class AudioRenderer {
    @Volatile private var fed = 0L
    private var volume = 0f

    fun feedAudio(data: ByteArray, ct: Int, ntpTimeNs: Long) {
        fed++
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    fun getCodecLabel(): String = ""

    fun getFeedCount(): Long = fed

    fun getPcmWriteCount(): Long = 0L

    fun getAudioPeak(): Int = 0

    fun release() {}
}
