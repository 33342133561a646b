// Stand-in for androidx.activity.ComponentActivity, which is served only as an AAR that Maven can't
// put on a class path: a plain Activity that owns a ViewModelStore.
package androidx.activity

import android.app.Activity
import unnamed.HasDefaultViewModelProviderFactory
import unnamed.ViewModelStore
import unnamed.ViewModelStoreOwner

open class ComponentActivity : Activity(), ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    /**
     * This store is never cleared, unlike AndroidX, which clears it on destroy when no
     * configuration change is under way.
     */
    override val viewModelStore = ViewModelStore(HashMap())
}
