package com.jallarix.castsink.airplay

import android.content.Context

/** 镜像清晰度：自动（默认）或固定档，存于 castsink_app 的 mirror_quality（界面位置） */
object MirrorQuality {

    class Level(val name: String, val w: Int, val h: Int, val fps: Int)

    private val auto = Level("自动", 1920, 1080, 60)
    private val levels = listOf(
        Level("1080p", 1920, 1080, 60),
        Level("720p", 1280, 720, 30),
        Level("480p", 854, 480, 30),
    )

    val uiNames: List<String> = listOf(auto.name) + levels.map { it.name }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("castsink_app", Context.MODE_PRIVATE)

    fun uiPosition(ctx: Context): Int = prefs(ctx).getInt("mirror_quality", 0).coerceIn(0, levels.size)

    fun setUiPosition(ctx: Context, position: Int) {
        prefs(ctx).edit().putInt("mirror_quality", position).apply()
    }

    /** 当前档位；自动时为默认的 1080p60 */
    fun fixedLevel(ctx: Context): Level = levels.getOrNull(uiPosition(ctx) - 1) ?: auto
}
