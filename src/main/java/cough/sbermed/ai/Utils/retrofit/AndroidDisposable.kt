/*
 * Keeps Rx subscriptions in a CompositeDisposable created on the first add, so one dispose call
 * cancels all of them together.
 */
package cough.sbermed.ai.Utils.retrofit

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class AndroidDisposable {
    private var compositeDisposable: CompositeDisposable? = null

    fun add(disposable: Disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable?.add(disposable)
    }

    fun dispose() {
        compositeDisposable?.dispose()
        // Cleared so that a later add builds a new container.
        compositeDisposable = null
    }
}
