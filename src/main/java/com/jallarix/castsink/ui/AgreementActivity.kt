package com.jallarix.castsink.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import unnamed.BaseActivity

/** 首次启动的用户协议：同意后记下 agreement_accepted 并进入待机界面 */
class AgreementActivity : BaseActivity() {

    lateinit var acceptButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = (48 * resources.displayMetrics.density).toInt()
        val text = TextView(this)
        text.text = "用户协议\n\n本设备作为无线投屏接收端，在同一 Wi-Fi 内接收手机、电脑经 DLNA、AirPlay、Miracast " +
            "投送的画面与媒体，仅在本机播放，不保存投屏内容。继续使用即表示您同意以上内容。"
        text.textSize = 20f
        text.setTextColor(Color.WHITE)
        acceptButton = Button(this)
        acceptButton.text = "同意并继续"
        acceptButton.setOnClickListener {
            getSharedPreferences("castsink_app", MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).apply()
            startActivity(Intent(this, StandbyActivity::class.java))
            finish()
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad, pad, pad)
        layout.setBackgroundColor(0xFF101820.toInt())
        layout.addView(text)
        layout.addView(acceptButton)
        setContentView(layout)
        acceptButton.requestFocus()
    }
}
