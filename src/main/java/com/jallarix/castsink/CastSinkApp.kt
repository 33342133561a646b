package com.jallarix.castsink

import android.app.Application
import com.jallarix.castsink.airplay.AirplayNativeEngine
import unnamed.AppContextHolder
import unnamed.CastHost
import unnamed.DlnaCastEngine
import unnamed.MiracastCastEngine

/** 应用入口：建宿主并启动 DLNA、AirPlay、Miracast 三个接收引擎 */
class CastSinkApp : Application() {

    companion object {
        lateinit var instance: CastSinkApp
            private set
    }

    lateinit var castHost: CastHost
        private set

    val engines = listOf(DlnaCastEngine(), AirplayNativeEngine(), MiracastCastEngine())

    override fun onCreate() {
        super.onCreate()
        instance = this
        castHost = CastHost(this)
        val context = AppContextHolder(castHost)
        engines.forEach { it.start(context) }
    }

    override fun onTerminate() {
        engines.forEach { it.stop() }
        super.onTerminate()
    }
}
