package unnamed

/**
 * Yields the index ranges of the text between delimiters. For "a,b" split on "," it yields 0..0
 * and then 2..2.
 */
class DelimiterRangeIterator(private val input: DelimiterSearch) :
	Iterator<IntRange> {
	// -1 -> next part not computed yet
	// 0 -> end of iteration
	// 1 -> next part is ready in current
	private var state = -1

	// start..end is a range of current part
	private var current: IntRange? = null

	// start index of the next part
	private var searchStart = input.startIndex.coerceIn(0, input.input.length)

	// index to search for the next delimiter from;
	// negative once the last part has been produced
	private var nextSearchIndex = searchStart

	private var matchCount = 0

	private fun computeNext() {
		if (nextSearchIndex < 0) {
			state = 0
			current = null
			return
		}

		// matchCount is bumped before the check, so a limit of N yields at most N parts, and the
		// last part holds the rest of the text. A limit of 0 or less means no cap. The
		// out-of-bounds case follows an empty match at the end of the text.
		if (
			(input.limit > 0 && ++matchCount >= input.limit) ||
			(nextSearchIndex > input.input.length)
		) {
			// last match reached limit or nextSearchIndex is "out of bounds"
			current = searchStart..input.input.lastIndex
			nextSearchIndex = -1
			state = 1
			return
		}

		val match = input.getNextMatch(input.input, nextSearchIndex)

		// no match found
		if (match == null) {
			current = searchStart..input.input.lastIndex
			nextSearchIndex = -1
		} else {
			val (index, length) = match

			// The range excludes the delimiter itself.
			current = searchStart until index

			searchStart = index + length
			// any empty match advances nextSearchIndex so as to be able to match again on the next step
			nextSearchIndex = searchStart + if (length == 0) 1 else 0
		}

		state = 1
	}

	override fun hasNext(): Boolean {
		if (state == -1)
			computeNext()
		return state == 1
	}

	override fun next(): IntRange {
		if (state == -1)
			computeNext()
		if (state == 0)
			throw NoSuchElementException()
		// current is non-null whenever state is 1.
		val answer = current as IntRange
		current = null
		state = -1
		return answer
	}
}
