/*
 * Wraps the Retrofit API so each request runs on the io scheduler and hands its result to the
 * Android main thread.
 */
package cough.sbermed.ai.Utils.retrofit

import cough.sbermed.ai.Utils.retrofit.models.AnswerOk
import cough.sbermed.ai.Utils.retrofit.models.AnswerVersion
import cough.sbermed.ai.Utils.retrofit.models.CovidData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RespiratoryRequests {
    private val api = NetModule().provideRespiratoryApi("")

    fun postCovidResult(body: CovidData): Single<AnswerOk> {
        // subscribeOn acts on the network call wherever it sits in the chain, while observeOn
        // moves only the downstream callbacks.
        return api.postCovidResult(body).observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
    }

    fun getVersion(): Single<AnswerVersion> {
        return api.getVersion().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }
}
