/*
 * Declares the Retrofit endpoints as RxJava Singles: one fetches version data, one posts a status
 * body.
 */
package cough.sbermed.ai.Utils.retrofit

import cough.sbermed.ai.Utils.retrofit.models.AnswerOk
import cough.sbermed.ai.Utils.retrofit.models.AnswerVersion
import cough.sbermed.ai.Utils.retrofit.models.CovidData

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface RespiratoryApi {

    /**
     * Every version call sends this same fixed app query value.
     */
    @GET("version/?app=respiratoryai")
    fun getVersion(): Single<AnswerVersion>

    @POST("status")
    fun postCovidResult(@Body body: CovidData): Single<AnswerOk>
}
