package cough.sbermed.ai.Utils

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import cough.sbermed.ai.Utils.retrofit.RespiratoryRequests

import io.reactivex.disposables.Disposable

/**
 * Base activity that disposes Rx requests and cancels registered AsyncTasks in onDestroy.
 */
open class RespiratoryActivity : AppCompatActivity() {

    // Кастомные запросы должны быть проинициализированы здесь, чтобы на них можно было делать doRequest
    val api: RespiratoryRequests = RespiratoryRequests()

    // disposable для rx запросов
    private val disposable = AndroidDisposable()

    // Множество для хранения всех AsyncTask, которые надо будет проверять в onDestroy
    private val asyncTaskSet = mutableSetOf<AsyncTask<*,*,*>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // Функция для rx запросов
    fun doRequest(request: Disposable) {
        disposable.add(request)
    }

    // В случае ошибки запроса выводим ошибку в лог
    fun onErrorRequest(message: String?) {
        Log.e("Error request", "$this : $message")
    }


    override fun onDestroy() {
        super.onDestroy()

        // Удаляем все Rx запросы, которые были кинуты с этой активности
        disposable.dispose()

        // Удаляем все асинхронные запросы
        for (asyncTask in asyncTaskSet) {
            if (!asyncTask.isCancelled) {
                // cancel(false) does not interrupt a running doInBackground. The work finishes,
                // but onCancelled runs instead of onPostExecute.
                asyncTask.cancel(false)
            }
        }
    }

    // Функция для внедрения кастомных запросов в параметр asyncTaskSet
    // После этого он сам отменится автоматически, когда деактивит
    fun addAsyncTask(asyncTask: AsyncTask<*, *, *>) {
        // Stored in a set, so registering the same task twice keeps a single entry.
        asyncTaskSet.add(asyncTask)
    }


    fun addAndStartAsyncTaskVVS(asyncTask: AsyncTask<Void, Void, String>) {
        asyncTaskSet.add(asyncTask)
        // An AsyncTask can be executed only once. A second execute() throws IllegalStateException.
        asyncTask.execute()
    }

    fun addAndStartAsyncTaskSIS(asyncTask: AsyncTask<String, Int, String>) {
        asyncTaskSet.add(asyncTask)
        asyncTask.execute()
    }

}
