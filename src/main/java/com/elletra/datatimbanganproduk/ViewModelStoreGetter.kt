/*
 * Returns the activity's ViewModelStore, read from the activity at call time.
 */
package com.elletra.datatimbanganproduk

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreGetter(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
