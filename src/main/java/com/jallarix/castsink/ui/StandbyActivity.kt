/*
 * Shows a TV standby screen with the device name, a status line, a Wi-Fi hint and a privacy line,
 * and opens a staff settings dialog. onCreate first checks agreement acceptance and otherwise
 * builds the views, paints the background and starts the debug log overlay. While the screen is
 * started it listens to cast.policy, and each onStatusChanged call derives a license state from
 * the stored lease or a first-run window. Key handling and a title tap lead to showSettingsDialog,
 * which hands its four spinners to SaveSettingsListener.
 */
package com.jallarix.castsink.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.jallarix.castsink.CastSinkApp
import com.jallarix.castsink.airplay.MirrorQuality
import com.jallarix.universalcast.R

import unnamed.AppConfig
import unnamed.AppLog
import unnamed.BackgroundLoader
import unnamed.BaseActivity
import unnamed.CastHost
import unnamed.LicenseState
import unnamed.LicenseStore
import unnamed.PlayerState
import unnamed.RoomInfo
import unnamed.SaveSettingsListener
import unnamed.StatusListener
import unnamed.Tasks

/**
 * 待机界面：设备名、投屏状态、Wi-Fi 提示与隐私声明。
 *   - 首次启动：未同意用户协议时先进入协议页。
 *   - 状态条：按本地租约计算的授权态 + 投屏开关 + 房间绑定状态。
 *   - 投屏设置（播放引擎、解码、画面比例、清晰度）：MENU 键、方向上键连点或单击标题打开（仅工作人员）。
 *   - 待机背景：本地 standby_bg.img 优先，有配置地址时后台更新。
 */
class StandbyActivity : BaseActivity(), StatusListener {

    companion object {
        const val INITIAL_STATE = 0
    }

    /**
     * These two fields track the up-key shortcut in onKeyDown. The count resets when more than
     * 3000 ms pass between presses or when any other key arrives.
     */
    var dpadUpCount = 0
    var lastDpadUpMs = 0L

    /**
     * This reads the app-wide host on every access instead of keeping a reference in the activity.
     */
    private val cast: CastHost get() = CastSinkApp.instance.castHost

    lateinit var rootView: View
    lateinit var deviceNameView: TextView
    lateinit var statusView: TextView
    lateinit var qrCard: View
    lateinit var debugView: TextView
    lateinit var wifiView: TextView
    lateinit var privacyView: TextView
    var panelIndex = 0
    var lastKeyMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity finishes and returns before setContentView, so the lateinit views stay
        // unset. onStart checks for this case.
        if (!applicationContext.getSharedPreferences("castsink_app", MODE_PRIVATE)
                .getBoolean("agreement_accepted", false)
        ) {
            startActivity(Intent(this, AgreementActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_standby)
        rootView = findViewById(R.id.root_standby)
        deviceNameView = findViewById(R.id.tv_device_name)
        statusView = findViewById(R.id.tv_status)
        qrCard = findViewById(R.id.qr_card)
        debugView = findViewById(R.id.tv_debug)
        wifiView = findViewById(R.id.tv_wifi)
        wifiView.text = getWifiLabel()
        privacyView = findViewById(R.id.tv_privacy)
        privacyView.text = buildPrivacyText(null)
        deviceNameView.text = cast.deviceName()
        // 二维码卡片保持隐藏
        qrCard.visibility = View.GONE
        // Only the bound flag is known here, so the status line is rendered without a room name.
        onStatusChanged(cast.policy.isRoomBound, null)
        loadStandbyBackground()
        findViewById<TextView>(R.id.tv_title).setOnClickListener { showSettingsDialog() }
        // Every log event re-renders the overlay on the UI thread. onDestroy clears the listener.
        AppLog.listener = { runOnUiThread { refreshDebugOverlay() } }
        refreshDebugOverlay()
    }

    override fun onDestroy() {
        // Clearing the listener stops later log events from touching this activity's views.
        AppLog.listener = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // 协议页跳转时视图未初始化，直接返回
        if (!::deviceNameView.isInitialized) return
        // The listener is registered only between onStart and onStop. markInitialState redraws the
        // status because changes made while stopped were not delivered.
        cast.policy.listeners.add(this)
        markInitialState()
    }

    override fun onStop() {
        cast.policy.listeners.remove(this)
        super.onStop()
    }

    /** 刷新设备名、隐藏二维码并按当前绑定状态刷新状态文案 */
    private fun markInitialState() {
        deviceNameView.text = cast.deviceName()
        qrCard.visibility = View.GONE
        onStatusChanged(cast.policy.isRoomBound, null)
    }

    /** 加载本地待机背景图；配置了背景地址时在后台更新 */
    fun loadStandbyBackground() {
        // The same file is both the local source here and the target handed to BackgroundLoader
        // below.
        val bg = java.io.File(filesDir, "standby_bg.img")
        if (bg.exists()) {
            // A decode exception or a null bitmap leaves the layout's own background unchanged.
            runCatching { android.graphics.BitmapFactory.decodeFile(bg.absolutePath) }.getOrNull()
                ?.let {
                    // 底图叠加半透明黑色蒙板
                    rootView.background = android.graphics.drawable.LayerDrawable(
                        arrayOf(
                            android.graphics.drawable.BitmapDrawable(resources, it),
                            android.graphics.drawable.ColorDrawable(0x8C000000.toInt())
                        )
                    )
                }
        }
        // A null or blank URL skips the background task entirely.
        cast.settings.backgroundUrl()?.takeIf { it.isNotBlank() }?.let { url ->
            Tasks.runInBackground("standby-bg", BackgroundLoader(this, url, bg))
        }
    }

    /** 隐私声明 = 「产品名」+ 版本，有提供方时追加提供方 */
    fun buildPrivacyText(peer: String?): String {
        // For example, a peer of "A" gives " · 提供方 A", while null or blank gives an empty suffix.
        val peerPart = peer?.takeIf { it.isNotBlank() }?.let { " · 提供方 $it" } ?: ""
        return "「${getString(R.string.app_name)}」无线投屏接收端 · 版本 0.1.0-universal$peerPart"
    }

    /** 调试浮层：开启时显示最近 14 行日志 */
    fun refreshDebugOverlay() {
        val enabled = cast.settings.prefs.getBoolean("debug_overlay", false)
        debugView.visibility = if (enabled) View.VISIBLE else View.GONE
        // The list is copied while holding AppLog's monitor, and the last 14 lines are then joined
        // outside the lock.
        if (enabled) debugView.text = synchronized(AppLog) { AppLog.recentLines.toList() }.takeLast(14).joinToString("\n")
    }

    /**
     * 状态文案：按本地租约计算授权态（无本机租约时首装 7 天内为首装授权期），
     * 再结合投屏开关与房间绑定状态显示。
     */
    override fun onStatusChanged(roomBound: Boolean, room: RoomInfo?) {
        // A stored lease counts only when its deviceId equals this device's id. Otherwise the
        // first-run window applies.
        val myDeviceId = AppConfig.deviceId(this)
        val now = System.currentTimeMillis()
        val lease = LicenseStore.parseLease(
            applicationContext.getSharedPreferences("castsink_license", MODE_PRIVATE)
                .getString("lease_token", null)
        )
        // Lease expiry is tested first, then the admin flag, then the service end. A serviceEndMs
        // of 0 or less means no service end applies.
        val state = if (lease != null && lease.deviceId == myDeviceId) {
            if (now < lease.expiresAtMs) {
                if (!lease.enabled) {
                    LicenseState.DISABLED_BY_ADMIN
                } else if (lease.serviceEndMs > 0L && now >= lease.serviceEndMs) {
                    LicenseState.SERVICE_EXPIRED
                } else {
                    LicenseState.ALLOWED
                }
            } else {
                LicenseState.EXPIRED
            }
        } else {
            // The first-run time is written on the first call that has no matching lease and is
            // reused after that.
            val licensePrefs = applicationContext.getSharedPreferences("castsink_license", MODE_PRIVATE)
            var firstRunMs = licensePrefs.getLong("first_run_ms", 0L)
            if (firstRunMs <= 0L) {
                firstRunMs = System.currentTimeMillis()
                licensePrefs.edit().putLong("first_run_ms", firstRunMs).apply()
            }
            // 604800000 ms is 7 days. With a first run at time T, T plus 6 days gives BOOTSTRAP
            // and T plus 8 days gives EXPIRED.
            if (now < firstRunMs + 604800000L) LicenseState.BOOTSTRAP else LicenseState.EXPIRED
        }
        // Branch order sets the priority. A false cast_enabled shows the disabled text even for
        // ALLOWED. BOOTSTRAP and ALLOWED both fall through to the room-bound text.
        statusView.text = when {
            state == LicenseState.DISABLED_BY_ADMIN ||
                !cast.settings.prefs.getBoolean("cast_enabled", true) ->
                "投屏已停用，请联系管理员开通"
            state == LicenseState.SERVICE_EXPIRED ->
                "服务已到期，请联系管理员续费"
            state == LicenseState.EXPIRED ->
                "授权已过期，请联系管理员续期"
            roomBound ->
                "已就绪${room?.name?.let { "（房间 $it）" } ?: ""}：在手机投屏列表选择「${cast.deviceName()}」即可\n${PlayerState.pairingHint(this)}"
            else ->
                "请用手机扫码完成本房间绑定后投屏\n${PlayerState.pairingHint(this)}"
        }
    }

    /**
     * 投屏设置弹窗（仅工作人员）：播放引擎 / 解码方式 / 画面比例 / 投屏清晰度。
     */
    fun showSettingsDialog() {
        // This converts 16 dp to pixels, for example 32 px at a density of 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad, pad, 0)

        // These local helpers build each labelled row, with the label added above its spinner.
        fun label(text: String): TextView {
            val view = TextView(this)
            view.text = text
            view.setPadding(0, pad, 0, 4)
            return view
        }

        fun spinner(labels: Array<String>, selected: Int): Spinner {
            val spinner = Spinner(this)
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
            spinner.setSelection(selected)
            return spinner
        }

        val engine = getSharedPreferences("castsink_app", MODE_PRIVATE).getString("player_engine", "mediaplayer")
        // An unknown stored value gives -1 from indexOf, so the first entry is selected instead.
        val engineIndex = AppConfig.engineValues.indexOf(engine ?: "mediaplayer")
        val engineSpinner = spinner(AppConfig.engineLabels, if (engineIndex < 0) 0 else engineIndex)
        layout.addView(label("播放引擎（默认系统播放器；卡顿/放不了再换，下次投屏生效）"))
        layout.addView(engineSpinner)

        val decode = getSharedPreferences("castsink_app", MODE_PRIVATE).getString("player_decode", "hard")
        val decodeIndex = AppConfig.decodeValues.indexOf(decode ?: "hard")
        val decodeSpinner = spinner(AppConfig.decodeLabels, if (decodeIndex < 0) 0 else decodeIndex)
        layout.addView(label("解码方式（软解仅 IjkPlayer 生效；花屏/放不了时用）"))
        layout.addView(decodeSpinner)

        val aspect = getSharedPreferences("castsink_app", MODE_PRIVATE).getString("player_aspect", "auto")
        val aspectIndex = AppConfig.aspectValues.indexOf(aspect ?: "auto")
        val aspectSpinner = spinner(AppConfig.aspectLabels, if (aspectIndex < 0) 0 else aspectIndex)
        layout.addView(label("画面比例（拉伸/黑边异常时调）"))
        layout.addView(aspectSpinner)

        // The labels and the current position both come from MirrorQuality, not from the
        // castsink_app preferences.
        val qualitySpinner = spinner(MirrorQuality.uiNames.toTypedArray(), MirrorQuality.uiPosition(this))
        layout.addView(label("投屏清晰度（iPhone 镜像，默认自动·固定档仅测试）"))
        layout.addView(qualitySpinner)

        val builder = AlertDialog.Builder(this).setTitle("投屏设置 · 仅工作人员").setView(layout)
        // Saving reads the four spinners through SaveSettingsListener. Cancel has no listener, so
        // it only closes the dialog.
        val saveListener = SaveSettingsListener(
            cast.settings, this,
            engineSpinner, decodeSpinner, aspectSpinner, qualitySpinner
        )
        builder.setPositiveButton("保存", saveListener)
        builder.setNegativeButton("取消", null)
        builder.show()
    }

    /** 顶部 Wi-Fi 行：优先用配置的 Wi-Fi 名，否则读系统当前 SSID；都没有时提示连接同一 Wi-Fi */
    fun getWifiLabel(): String {
        // A configured wifi_name wins. Otherwise the system SSID has its quotes trimmed, and
        // blank, "<unknown ssid>" and "0x" values are rejected. Any exception thrown while reading
        // yields null.
        val ssid = cast.settings.prefs.getString("wifi_name", null)
            ?.takeIf { it.isNotBlank() }
            ?: (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.let { manager ->
                    runCatching { manager.connectionInfo?.ssid?.trim('"') }.getOrNull()
                        ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" && !it.equals("0x", ignoreCase = true) }
                }
        return if (ssid != null && ssid.isNotBlank()) "请连接 Wi-Fi：$ssid"
        else "请连接与本设备相同的 Wi-Fi"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // MENU always opens the dialog and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettingsDialog()
            return true
        }
        // 遥控快捷键：方向上键连点 10 次（每次间隔不超过 3 秒）→ 打开设置
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            val now = System.currentTimeMillis()
            // With presses at 0 s, 2 s and 6 s, the 4000 ms gap before the third press resets the
            // count, so that press counts as 1. The tenth press in a row opens the dialog and
            // restarts the count at 0.
            if (now - lastDpadUpMs > 3000) dpadUpCount = 0
            lastDpadUpMs = now
            if (++dpadUpCount >= 10) {
                dpadUpCount = 0
                showSettingsDialog()
                return true
            }
        } else {
            // Any key other than up breaks the sequence.
            dpadUpCount = 0
        }
        // Up presses that do not reach ten are still passed on to the default handling.
        return super.onKeyDown(keyCode, event)
    }

}
