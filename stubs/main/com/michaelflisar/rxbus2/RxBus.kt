// Replacement for RxBus2 (com.michaelflisar.rxbus2), which is on no registry here: an event bus on
// an RxJava 2 PublishSubject.
package com.michaelflisar.rxbus2

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class RxBus private constructor() {
    internal val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun get() = instance
    }
}
