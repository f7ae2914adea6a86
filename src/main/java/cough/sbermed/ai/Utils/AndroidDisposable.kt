/*
 * Gathers Rx disposables into a lazily created CompositeDisposable; dispose() releases them all
 * and drops it, so a later add starts a fresh container.
 */
package cough.sbermed.ai.Utils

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
        compositeDisposable = null
    }

}
