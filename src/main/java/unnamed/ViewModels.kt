/*
 * Minimal ViewModel types in which stores and extras are plain maps, and a factory picks an
 * initializer by exact model class and casts what it builds.
 */
package unnamed

// FunctionAdapter 第 3 类（按 key 取/建 SavedStateHandlesVM）所需的最小 ViewModel 部件

open class ViewModel {
	open fun clear() {}
}

class SavedStateHandlesVM : ViewModel()

class ViewModelStore(val map: MutableMap<String, ViewModel>)

interface ViewModelStoreOwner {
	val viewModelStore: ViewModelStore
}

interface HasDefaultViewModelProviderFactory

open class CreationExtras(val map: MutableMap<String, Any?>)

/**
 * Copies the given map, so keys put into the mutable extras never reach the map of initial.
 */
class MutableCreationExtras(initial: CreationExtras) : CreationExtras(HashMap(initial.map))

object EmptyCreationExtras : CreationExtras(HashMap())

const val APPLICATION_KEY = "application"
const val SAVED_STATE_REGISTRY_OWNER_KEY = "saved_state_registry_owner"
const val VIEW_MODEL_STORE_OWNER_KEY = "view_model_store_owner"
const val DEFAULT_ARGS_KEY = "default_args"
const val VIEW_MODEL_KEY = "view_model_key"

class ViewModelInitializer {
	val modelClass: Class<out ViewModel> = SavedStateHandlesVM::class.java

	fun create(extras: CreationExtras): ViewModel = SavedStateHandlesVM()
}

class InitializerViewModelFactory(private vararg val initializers: ViewModelInitializer) {
	fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
		// Matches by class equality, not assignability, so asking for a subclass or superclass of
		// an initializer's class throws.
		val initializer = initializers.firstOrNull { it.modelClass == modelClass }
			?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
		// Every ViewModelInitializer reports SavedStateHandlesVM and builds one, so only that
		// class gets past the lookup and the cast.
		return modelClass.cast(initializer.create(extras))!!
	}
}
