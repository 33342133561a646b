package unnamed

import com.jallarix.castsink.ui.StandbyActivity

class RunnableAdapter(private val kind: Int, private val target: Any) : Runnable {
	override fun run() {
		when (kind) {
			18 -> (target as RtspServer).run()
			20 -> (target as StandbyActivity).loadStandbyBackground()
		}
	}
}
