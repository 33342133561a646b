/*
 * Runs an AirPlay mirroring receiver on a native bridge. start creates a native handle, sets
 * codecs and the fixed quality, opens port 7000 and advertises RAOP and AirPlay services over
 * mDNS, after which the native side calls back into this class. Each accepted connection opens a
 * MirrorSession on the host command bus, and daemon threads wait for a display Surface and log
 * stats every second. Video and audio payloads go straight to the renderers, and sender volume is
 * mapped onto the media stream. stop and the disconnect callbacks all end the current session
 * through endSession.
 */
package com.jallarix.castsink.airplay

import android.content.Context
import android.media.AudioManager
import android.view.Surface
import io.github.jqssun.airplay.bridge.NativeBridge
import io.github.jqssun.airplay.bridge.RaopCallbackHandler
import io.github.jqssun.airplay.discovery.NsdServiceManager
import io.github.jqssun.airplay.renderer.AudioRenderer
import io.github.jqssun.airplay.renderer.VideoRenderer
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import unnamed.AppContext
import unnamed.AppContextHolder
import unnamed.AppLog
import unnamed.CastEngine
import unnamed.CastProtocol
import unnamed.CastSession
import unnamed.MediaKind
import unnamed.MirrorState
import unnamed.RemoteDevice
import unnamed.StopReason

/**
 * AirPlay 原生镜像引擎：
 *   - [NativeBridge]：AirPlay 信令与音视频数据接收
 *   - [NsdServiceManager]：注册 RAOP + AirPlay 服务
 *   - [VideoRenderer] / [AudioRenderer]：视频解码 + 音频播放
 *
 * 固定端口 7000。[onVideoData] 直投 [VideoRenderer.feedFrame]，音频直投 [AudioRenderer.feedAudio]。
 */
class AirplayNativeEngine : CastEngine, RaopCallbackHandler {

    /**
     * Set in start and cleared at the end of stop; callbacks that need the host do nothing while
     * it is null.
     */
    private var ctxRef: AppContext? = null

    override val protocol: CastProtocol = CastProtocol.AIRPLAY

    private var nsd: NsdServiceManager? = null
    /**
     * Both renderers are created once with the engine object and configured before any frame
     * arrives.
     */
    private val video = VideoRenderer().apply {
        setScheduledOutputBufferRelease(false)
        setEnforceSdr(false)
    }
    private val audio = AudioRenderer()
    private var statsThread: Thread? = null
    /**
     * Volatile because native callback threads, the surface thread and the stats thread read or
     * clear it; non-null means a mirror connection is active.
     */
    @Volatile private var session: CastSession? = null
    /**
     * Only read by the stats log; reset on each new connection and in endSession.
     */
    @Volatile private var surfaceSet = false

    // ==================== CastEngine ====================

    override fun start(context: AppContext) {
        // A repeated start while running is ignored, so native init and service registration
        // happen once.
        if (isRunning()) return
        ctxRef = context
        // A context that is not an AppContextHolder throws ClassCastException here, which the
        // catch below turns into a log line and stop.
        val app = (context as AppContextHolder).host.context.applicationContext
        try {
            val mac = macBytes()
            val deviceName = context.host.deviceName()
            val pem = File(app.filesDir, "airplay.pem").absolutePath
            // A zero handle means native init failed; start then returns with running still false.
            val h = NativeBridge.nativeInit(this, mac, deviceName, pem, true, false)
            if (h == 0L) return
            // Stored before nativeStart so that a failing path can call stop and have it stop and
            // destroy this native instance.
            handle = h
            NativeBridge.nativeSetH265Enabled(h, false)
            NativeBridge.nativeSetCodecs(h, true, true)
            applyQuality(h, app)   // 固定画质：尺寸 + 帧率
            // The real decoded size is always kept for the stats log, but published to MirrorState
            // and the player only while a session exists.
            video.setOnRealVideoSize { rw, rh ->
                lastRealW = rw; lastRealH = rh
                if (session != null) {
                    val c = ctxRef as AppContextHolder?
                    if (c != null) {
                        MirrorState.realW = rw; MirrorState.realH = rh
                        try { MirrorState.player?.refresh() } catch (_: Throwable) {}
                    }
                }
            }
            // A negative port means the server did not start.
            val port = NativeBridge.nativeStart(h, AIRPLAY_PORT)
            if (port < 0) {
                stop()
                return
            }
            // 注册 mDNS 服务（TXT 记录与服务名取自原生端）
            val nsd = NsdServiceManager(app).also { it.acquireMulticastLock() }
            this.nsd = nsd
            // Null TXT maps become empty and null names fall back to the device name, so
            // registration still goes ahead.
            val raopTxt = NativeBridge.nativeGetRaopTxtRecords(h) ?: emptyMap()
            val airplayTxt = NativeBridge.nativeGetAirplayTxtRecords(h) ?: emptyMap()
            val raopName = NativeBridge.nativeGetRaopServiceName(h) ?: deviceName
            val airplayName = NativeBridge.nativeGetServerName(h) ?: deviceName
            nsd.registerRaop(raopName, port, raopTxt)
            nsd.registerAirplay(airplayName, port, airplayTxt)
            // Set only after both services are registered; the surface and stats loops stop
            // polling once it is false.
            running = true
            AppLog.log("AirPlay(原生镜像) 已启动 port=$port")
        } catch (t: Throwable) {
            AppLog.log("AirPlay 启动失败 ${t::class.java.simpleName}: ${t.message}")
            // stop undoes whatever part of the setup had completed, each step guarded on its own.
            stop()
        }
    }

    // ==================== 固定画质 ====================

    /** 按固定画质设尺寸 + 帧率: 渲染器 + native 显示尺寸。 */
    private fun applyQuality(h: Long, ctx: Context) {
        val q = MirrorQuality.fixedLevel(ctx)
        video.setResolution(q.w, q.h)
        video.setTargetFps(q.fps)
        NativeBridge.nativeSetDisplaySize(h, q.w, q.h, q.fps)
        AppLog.log("镜像 清晰度=${q.name}")
    }

    /**
     * running is cleared first so the polling loops exit; services are withdrawn before the native
     * server stops, and the handle is zeroed so a second stop skips the native calls.
     */
    override fun stop() {
        running = false
        try { nsd?.unregisterAll() } catch (_: Throwable) {}
        try { nsd?.release() } catch (_: Throwable) {}
        nsd = null
        try {
            if (handle != 0L) {
                NativeBridge.nativeStop(handle)
                NativeBridge.nativeDestroy(handle)
            }
        } catch (_: Throwable) {}
        handle = 0L
        try { video.setSurface(null) } catch (_: Throwable) {}
        try { video.release() } catch (_: Throwable) {}
        try { audio.release() } catch (_: Throwable) {}
        // Runs before ctxRef is cleared because endSession needs the host to notify the command
        // bus.
        endSession(StopReason.USER_STOP)
        ctxRef = null
    }

    // ==================== RaopCallbackHandler ====================

    @Throws(IOException::class)
    override fun onVideoData(data: ByteArray, ntpTimeNs: Long, isH265: Boolean) {
        // Exceptions from feedFrame reach the native caller, whereas audio errors are swallowed.
        video.feedFrame(data, ntpTimeNs, isH265)
    }

    override fun onAudioData(data: ByteArray, ct: Int, ntpTimeNs: Long, seqNum: Int) {
        try {
            audio.feedAudio(data, ct, ntpTimeNs)
        } catch (_: Throwable) {}
    }

    /**
     * With mirroring disabled in host settings the method returns before any session, surface
     * thread or stats thread exists.
     */
    override fun onConnectionInit() {
        // host 未开启镜像时不接收
        val ctx = ctxRef as AppContextHolder? ?: return
        if (!ctx.host.settings.isEnabled()) {
            AppLog.log("AirPlay(原生): host 未开启,拒绝镜像")
            return
        }
        // 开始镜像前把媒体音量设到基线
        setBaselineVolume(ctx.host.context)
        val device = RemoteDevice("airplay-mirror", "AirPlay 镜像", "", CastProtocol.AIRPLAY)
        val s = MirrorSession(UUID.randomUUID().toString(), device)
        // Published before commandBus.begin so callbacks and the stats loop see the session at
        // once.
        session = s
        surfaceSet = false
        ctx.host.commandBus.begin(s)
        AppLog.log("AirPlay(原生): 收到镜像连接")
        // The surface wait polls for up to 5 s, so it runs on its own daemon thread instead of
        // blocking the native callback.
        Thread({
            val surface = awaitSurface(ctx, s)
            if (surface != null) {
                video.setSurface(surface)
                surfaceSet = true
                AppLog.log("AirPlay(原生): Surface 已挂上解码器")
            } else {
                AppLog.log("AirPlay(原生): 无 Surface,镜像无法显示")
            }
        }, "airplay-native-surface").apply { isDaemon = true }.start()
        startStats()
    }

    override fun onConnectionDestroy() {
        // 镜像停 → 重新应用固定画质
        try {
            // Local copy so a concurrent stop that zeroes handle cannot change the value between
            // check and use.
            val h = handle
            if (h != 0L) {
                val context = (ctxRef as AppContextHolder?)?.host?.context
                // Reapplies the fixed quality, replacing any resolution onVideoSize set during the
                // mirror.
                context?.let { applyQuality(h, it.applicationContext) }
            }
        } catch (_: Throwable) {}
        try { video.setSurface(null) } catch (_: Throwable) {}
        endSession(StopReason.SOURCE_DISCONNECTED)
    }

    /**
     * The reason code is not used; the session ends as on a disconnect, but the fixed quality is
     * not reapplied.
     */
    override fun onConnectionReset(reason: Int) {
        try { video.setSurface(null) } catch (_: Throwable) {}
        endSession(StopReason.SOURCE_DISCONNECTED)
    }
    override fun onDisplayPin(pin: String) { AppLog.log("AirPlay(原生) 配对码: $pin") }
    override fun onAudioFormat(ct: Int, spf: Int, usingScreen: Boolean) {}
    override fun onAudioOnly(audioOnly: Boolean) {}
    override fun onMetadata(data: ByteArray) {}
    override fun onCoverArt(data: ByteArray) {}
    override fun onProgress(start: Long, curr: Long, end: Long) {}
    override fun onDacpId(dacpId: String, activeRemote: String) {}

    /**
     * Zero or negative sizes are ignored; fractional sizes are truncated, e.g. 1280.6 becomes
     * 1280.
     */
    override fun onVideoSize(srcW: Float, srcH: Float, w: Float, h: Float) {
        if (w > 0f && h > 0f) {
            video.setResolution(w.toInt(), h.toInt())
        }
    }

    /**
     * Example with max 15: base is 5; -15 dB gives frac 0.5 and volume 5 + 10 × 0.5 = 10; -40 dB
     * is clamped to -30, giving 5; -144 or lower sets 0.
     */
    override fun onVolumeChange(volume: Float) {
        // iOS 镜像侧调音量(RAOP volume -144=静音) → 同步两路:
        // (1) 音频渲染器(静音 -144 / 否则 0) (2) 媒体音量(STREAM_MUSIC),-30..0dB 映射到 [基线, 最大]。
        val muted = volume <= -144f
        try { audio.setVolume(if (muted) -144f else 0f) } catch (_: Throwable) {}
        try {
            val context = (ctxRef as AppContextHolder?)?.host?.context
            val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null) {
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val base = min(5, max)
                val frac = ((volume.coerceIn(-30.0f, 0.0f) + 30.0f) / 30.0f)  // -30..0dB -> 0..1
                am.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (muted) 0 else (base + (max - base) * frac).toInt().coerceIn(base, max),
                    0,
                )
            }
        } catch (_: Throwable) {}
    }

    // ==================== 内部工具 ====================

    /** 轮询 5s 等 Surface 注入 [MirrorState]。 */
    private fun awaitSurface(ctx: AppContext, s: CastSession): Surface? {
        // Checks every 100 ms, about 50 tries, and gives up early once stop clears running.
        val deadline = System.currentTimeMillis() + 5000L
        while (System.currentTimeMillis() < deadline && isRunning()) {
            val surf = MirrorState.surface
            // A Surface that is no longer valid is skipped and polling continues.
            if (surf is Surface && surf.isValid) return surf
            Thread.sleep(100)
        }
        return null
    }

    /**
     * Clearing session first means a later stop, destroy or reset for the same session returns
     * here; without a host the session is still cleared but the bus is not told.
     */
    private fun endSession(reason: StopReason) {
        val s = session ?: return
        session = null
        surfaceSet = false
        val c = ctxRef as AppContextHolder? ?: return
        c.host.commandBus.stop(s, reason)
    }

    /**
     * 本机 MAC（6 字节）。先 eth0，读失败或全 0 回退 wlan0。
     * 取不到给一个固定的本地管理 MAC。
     */
    private fun macBytes(): ByteArray {
        // The sysfs address looks like six colon-separated hex parts; unparsable parts become 0,
        // and an all-zero result moves on to the next interface.
        for (name in arrayOf("eth0", "wlan0")) {
            val hex = runCatching { File("/sys/class/net/$name/address").readText().trim() }.getOrNull() ?: continue
            val parts = hex.split(":").filter { it.isNotBlank() }
            if (parts.size != 6) continue
            val mac = ByteArray(6) { (parts[it].toIntOrNull(16) ?: 0).toByte() }
            if (mac.any { it != 0.toByte() }) return mac
        }
        // 取不到 → 固定虚拟 MAC（本地管理位）
        return byteArrayOf(0x02, 0, 0, 0x10, 0x20, 0x30)
    }

    /**
     * 起镜像时把媒体音量设到基线（取 5 与最大音量的较小值）。
     * 任何失败吞掉不挡镜像主线。
     */
    private fun setBaselineVolume(ctx: Context) {
        try {
            // The hard cast and any AudioManager failure are caught below.
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // With max 15 the baseline is 5; on a device whose max is 3 it is 3.
            val baseline = min(5, max)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, baseline, 0)
        } catch (_: Throwable) {}
    }

    /** 此次镜像会话的最后实测分辨率。 */
    @Volatile private var lastRealW: Int = 0
    @Volatile private var lastRealH: Int = 0

    private fun startStats() {
        statsThread = Thread({
            // Exits within about a second once the session ends or the engine stops; an interrupt
            // ends it at once.
            while (session != null && isRunning()) {
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
                AppLog.log(
                    "镜像 fps=${video.getFps()} 近丢=${video.getRecentDropPercent()}% " +
                        "节流跳=${video.getThrottleSkips()} 出帧=${video.getOutputFrameCount()} " +
                        "尺寸=${lastRealW}x${lastRealH} " +
                        "解码[${video.getCodecName().ifBlank { "-" }}] " +
                        "Surface=${if (surfaceSet) "有" else "无"} " +
                        "音[${audio.getCodecLabel().ifBlank { "-" }}]收=${audio.getFeedCount()}出=${audio.getPcmWriteCount()}峰=${audio.getAudioPeak()}"
                )
            }
        }, "airplay-stats").apply { isDaemon = true }.also { it.start() }
    }

    /** 镜像会话：stop 直接停止本引擎。 */
    inner class MirrorSession(id: String, source: RemoteDevice) : CastSession(id, source, MediaKind.MIRROR_SCREEN, null) {
        /**
         * Stopping the session stops the whole engine, including the native server and service
         * registrations.
         */
        fun stop() = this@AirplayNativeEngine.stop()
    }

    // ==================== 运行态 ====================

    // handle = nativeInit 返回的原生句柄,stop 后归 0。
    // running = 启动成功后为 true,stop 后置 false。
    private var handle: Long = 0L
    @Volatile private var running = false

    /** 是否运行中:启动成功且未 stop。 */
    fun isRunning(): Boolean = running

    private companion object {
        const val TAG = "AirplayNativeEngine"
        const val AIRPLAY_PORT = 7000
    }
}
