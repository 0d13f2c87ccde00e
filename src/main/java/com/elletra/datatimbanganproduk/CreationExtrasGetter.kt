/*
 * Supplies the CreationExtras for building a view model: the caller's producer result when one is
 * given, otherwise the activity's defaults.
 */
package com.elletra.datatimbanganproduk

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
