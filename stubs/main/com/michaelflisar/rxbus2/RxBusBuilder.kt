// Replacement for RxBus2's RxBusBuilder: the events of one class, delivered on the main thread.
package com.michaelflisar.rxbus2

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object RxBusBuilder {
    @JvmStatic
    fun <T> create(eventClass: Class<T>): Observable<T> =
        RxBus.get().subject.ofType(eventClass).observeOn(AndroidSchedulers.mainThread())
}
