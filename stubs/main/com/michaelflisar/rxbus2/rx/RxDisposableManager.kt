// Replacement for RxBus2's RxDisposableManager: subscriptions kept under a key until unsubscribe.
package com.michaelflisar.rxbus2.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxDisposableManager {
    private val disposables = HashMap<Any, CompositeDisposable>()

    @JvmStatic
    fun addDisposable(key: Any, disposable: Disposable) {
        disposables.getOrPut(key) { CompositeDisposable() }.add(disposable)
    }

    @JvmStatic
    fun unsubscribe(key: Any) {
        disposables.remove(key)?.dispose()
    }
}
