/*
 * Packs several small callbacks into one object, chosen by kind. The no-argument invoke returns
 * the host's device name, gets or creates a SavedStateHandlesVM in a ViewModelStoreOwner's store,
 * or posts work to a StandbyActivity's UI thread. The one-argument invoke appends a string to a
 * list, feeds bytes into a StreamSink, or cuts a substring. payload and p1 are cast to whatever
 * the kind expects, so a kind paired with the wrong payload fails with a ClassCastException.
 */
package unnamed

import androidx.activity.ComponentActivity
import com.jallarix.castsink.ui.StandbyActivity

class FunctionAdapter(
	private val kind: Int,
	private val payload: Any?,
) : Function0<Any?>,
	Function1<Any?, Any?> {
	// 单参数（invoke）形式所用的构造器
	constructor(payload: Any?, kind: Int, unary: Boolean) : this(kind, payload)

	override fun invoke(): Any? = when (kind) {
		0 -> (payload as AppContextHolder).host.deviceName()
		3 -> {
			val owner = payload as ViewModelStoreOwner
			val factory = InitializerViewModelFactory(ViewModelInitializer())
			val store = owner.viewModelStore
			val extras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
				val activity = owner as ComponentActivity
				val mutableExtras = MutableCreationExtras(EmptyCreationExtras)
				val map = mutableExtras.map
				if (activity.application != null) {
					map[APPLICATION_KEY] = activity.application
				}
				map[SAVED_STATE_REGISTRY_OWNER_KEY] = activity
				map[VIEW_MODEL_STORE_OWNER_KEY] = activity
				if (activity.intent != null && activity.intent.extras != null) {
					map[DEFAULT_ARGS_KEY] = activity.intent.extras
				}
				mutableExtras
			} else {
				EmptyCreationExtras
			}
			// 按 key 从 store 取出，不存在时经 factory 新建并放入
			val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
			var viewModel = store.map[key]
			if (!SavedStateHandlesVM::class.java.isInstance(viewModel)) {
				val creationExtras = MutableCreationExtras(extras)
				creationExtras.map[VIEW_MODEL_KEY] = key
				viewModel = try {
					factory.create(SavedStateHandlesVM::class.java, creationExtras)
				} catch (e: AbstractMethodError) {
					throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
				}
				// put returns the entry it replaced, and that old entry is cleared; when the key
				// was empty there is nothing to clear.
				store.map.put(key, viewModel)?.clear()
			}
			viewModel as SavedStateHandlesVM
		}

		else -> {
			val activity = payload as StandbyActivity
			activity.runOnUiThread(RunnableAdapter(20, activity))
		}
	}

	override fun invoke(p1: Any?): Any? = when (kind) {
		1 -> {
			val s = p1 as String
			(payload as ArrayList<String>).add(s)
			Unit
		}

		2 -> {
			val b = p1 as ByteArray
			(payload as StreamSink).feed(b)
			Unit
		}

		else -> {
			// IntRange is inclusive but subSequence's end is exclusive, hence last + 1: 2..4
			// yields characters 2, 3 and 4, and an empty range such as 3 until 3 (that is, 3..2)
			// yields "".
			val r = p1 as IntRange
			(payload as CharSequence).subSequence(r.first, r.last + 1).toString()
		}
	}
}
