/*
 * Text helpers: split cuts a sequence at whichever of several delimiters comes first,
 * DelimiterSearch finds that earliest delimiter, and CastUtils pulls a tag's raw text out of XML
 * and formats milliseconds as a clock.
 */
package unnamed

import java.util.Locale

object TextOps {
	/** 按任一分隔符切分，如 "1:02:03" → [1, 02, 03] */
	@JvmStatic
	fun split(s: CharSequence, delimiters: Array<String>): List<String> {
		val parts = ArrayList<String>()
		val collect = FunctionAdapter(parts, 1, true)
		val cut = FunctionAdapter(s, 4, true)
		DelimiterRangeIterator(DelimiterSearch(s, 0, 0, delimiters)).forEach { collect(cut(it)) }
		return parts
	}
}

/** 在 input 中从某处起找最早出现的分隔符 */
class DelimiterSearch(
	val input: CharSequence,
	val startIndex: Int,
	val limit: Int,
	private val delimiters: Array<String>,
) {
	/** (位置, 分隔符长度)；找不到为 null */
	fun getNextMatch(input: CharSequence, from: Int): Pair<Int, Int>? {
		var best: Pair<Int, Int>? = null
		for (d in delimiters) {
			val index = input.indexOf(d, from)
			// Strict < keeps the earlier delimiter in the array on a tie: for [":", "::"] in
			// "a::b" searched from 0, both hit index 1 and the result is (1, 1).
			if (index >= 0 && (best == null || index < best.first)) best = index to d.length
		}
		return best
	}
}

object CastUtils {
	/** 第一个本地名为 tag 的元素（任意前缀）的原文，实体未还原；没有时为 null */
	@JvmStatic
	fun tagValue(xml: String, tag: String): String? {
		val name = "<(?:[\\w.-]+:)?" + Regex.escape(tag)
		return Regex("$name(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?${Regex.escape(tag)}\\s*>", RegexOption.DOT_MATCHES_ALL)
			.find(xml)?.groupValues?.get(1)
	}

	/** 毫秒 → H:MM:SS */
	@JvmStatic
	fun formatTime(ms: Long): String {
		// Negative input clamps to 0; 3723000 ms gives s = 3723, printed as 1:02:03.
		val s = ms.coerceAtLeast(0L) / 1000
		return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
	}
}
