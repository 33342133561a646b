// Stand-in for the AirPlay receiver's video renderer: it keeps its settings and counts the frames it
// is fed; it decodes nothing.
package io.github.jqssun.airplay.renderer

import android.view.Surface

class VideoRenderer {
    private var width = 0
    private var height = 0
    private var targetFps = 0
    private var surface: Surface? = null
    private var onRealVideoSize: ((Int, Int) -> Unit)? = null
    @Volatile private var frames = 0L
    private var lastFrames = 0L
    private var lastMs = System.currentTimeMillis()

    fun setScheduledOutputBufferRelease(enabled: Boolean) {}

    fun setEnforceSdr(enabled: Boolean) {}

    fun setOnRealVideoSize(listener: (Int, Int) -> Unit) {
        onRealVideoSize = listener
    }

    fun setResolution(w: Int, h: Int) {
        width = w
        height = h
    }

    fun setTargetFps(fps: Int) {
        targetFps = fps
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    fun feedFrame(data: ByteArray, ntpTimeNs: Long, isH265: Boolean) {
        frames++
    }

    /** Frames fed per second since the last call. */
    fun getFps(): Int {
        val now = System.currentTimeMillis()
        val fps = ((frames - lastFrames) * 1000 / maxOf(1L, now - lastMs)).toInt()
        lastFrames = frames
        lastMs = now
        return fps
    }

    fun getRecentDropPercent(): Int = 0

    fun getThrottleSkips(): Int = 0

    fun getOutputFrameCount(): Long = frames

    fun getCodecName(): String = ""

    fun release() {
        surface = null
    }
}
