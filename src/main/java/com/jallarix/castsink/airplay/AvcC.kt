/*
 * Converts H.264 data from length-prefixed avcC form to Annex B start-code form. Frames are walked
 * as repeated 4-byte big-endian lengths each followed by a NAL unit, while configuration records
 * are read at fixed offsets for their SPS and PPS lists. Each unit written out is preceded by
 * START, and both conversions return null instead of throwing.
 */
package com.jallarix.castsink.airplay

/**
 * avcC → Annex B (00 00 00 01) 转换。AirPlay 镜像帧是 avcC 包（`[4B len][NAL]*`），
 * 配置包用 [toAnnexBParameterSets] 转成参数集。
 */
object AvcC {

    private val START = byteArrayOf(0, 0, 0, 1)

    /** 4 字节长度前缀去掉，替换为 00 00 00 01。null = 不合法或为空 */
    fun avccToAnnexB(frame: ByteArray): ByteArray? {
        return try {
            val out = ArrayList<Byte>(frame.size + 16)
            var i = 0
            while (i + 4 <= frame.size) {
                // Big-endian length, e.g. bytes 00 00 01 2C give 300.
                val len = (frame[i].toInt() and 0xFF shl 24) or
                    ((frame[i + 1].toInt() and 0xFF) shl 16) or
                    ((frame[i + 2].toInt() and 0xFF) shl 8) or
                    (frame[i + 3].toInt() and 0xFF)
                i += 4
                // A zero or overrunning length stops the walk; units already copied are kept, so
                // truncated input yields partial output.
                if (len <= 0 || i + len > frame.size) break
                out.addAll(START.toList())
                out.addAll(frame.copyOfRange(i, i + len).toList())
                i += len
            }
            if (out.isEmpty()) null else out.toByteArray()
        } catch (_: Throwable) {
            null
        }
    }

    /** 不做分辨率解析，总是返回 null。 */
    fun parseResolution(avcc: ByteArray): Pair<Int, Int>? {
        return null
    }

    /**
     * 把 avcC 配置包转成 Annex B 参数集（00 00 00 01 前缀）。
     * null = 不合法。
     */
    fun toAnnexBParameterSets(avcc: ByteArray): ByteArray? {
        return try {
            val out = ArrayList<Byte>()
            // Byte 5's low five bits hold the SPS count, e.g. 0xE1 gives 1; the SPS entries start
            // at byte 6.
            val numSps = avcc[5].toInt() and 0x1F
            var i = 6
            repeat(numSps) {
                val len = u16(avcc, i); i += 2
                out.addAll(START.toList()); out.addAll(avcc.copyOfRange(i, i + len).toList()); i += len
            }
            // The PPS count byte follows the last SPS and uses all eight bits.
            val numPps = avcc[i++].toInt() and 0xFF
            repeat(numPps) {
                val len = u16(avcc, i); i += 2
                out.addAll(START.toList()); out.addAll(avcc.copyOfRange(i, i + len).toList()); i += len
            }
            // Input too short for its counts or lengths throws on indexing or copyOfRange, which
            // the catch turns into null.
            out.toByteArray()
        } catch (_: Throwable) { null }
    }

    /**
     * Unsigned big-endian 16-bit value, e.g. 0x01 0x0A gives 266.
     */
    private fun u16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
}
