package cough.sbermed.ai.Utils.retrofit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class NetModule {
    companion object {
        /**
         * The analysis server's address: the base of RespiratoryApi and, with "upload", of
         * RequestData's upload.
         */
        var serverUrl = "https://upload.example/covidtest/"
    }

    // path is appended to serverUrl; "" gives the server's own base.
    fun provideRespiratoryApi(path: String): RespiratoryApi {
        return Retrofit.Builder()
            .baseUrl(serverUrl + path)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(RespiratoryApi::class.java)
    }
}
