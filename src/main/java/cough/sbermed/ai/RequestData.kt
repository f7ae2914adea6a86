/*
 * Runs a screen that waits about one second, checks for a network, and then either starts an
 * upload or shows an offline block with a retry button that repeats the same delayed check. The
 * nested background task builds a multipart form from a device-derived id, nine symptom flags as
 * JSON and up to three recordings at fixed paths in the public Downloads folder. It posts the form
 * and hands the response text to its main-thread callback. That callback shows one of this
 * screen's result layouts or opens ResultTest and closes the screen, and then deletes the
 * recordings. The id made in onCreate and the three file paths are the state the two halves share:
 * files read in the background are removed afterwards, whatever the result.
 */
package cough.sbermed.ai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout
import cough.sbermed.ai.Utils.RespiratoryActivity
import cough.sbermed.ai.Utils.retrofit.NetModule
import java.net.URL
import java.util.ArrayList
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.apache.commons.io.FileUtils
import org.json.JSONObject

class RequestData : RespiratoryActivity() {

    /**
     * Refers to the activity itself; it is passed to UploadFile as both its context and its
     * activity, and isOnline is called with it.
     */
    var context: RequestData = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_data)
        // The id comes from ANDROID_ID, so it stays the same across runs while that setting is
        // unchanged.
        val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID bytes always produce
        // the same uuid string; it is sent as the device_id form field.
        var uuid = UUID.nameUUIDFromBytes(android_id.toByteArray(charset("utf8"))).toString()

        // All three "again" buttons only close this screen, which returns the user to the previous
        // one.
        findViewById<RoundKornerRelativeLayout>(R.id.again).setOnClickListener {
            finish()
        }
        findViewById<RoundKornerRelativeLayout>(R.id.againSecond).setOnClickListener {
            finish()
        }
        findViewById<RoundKornerRelativeLayout>(R.id.againThird).setOnClickListener {
            finish()
        }
        // With a one-second total and one-second interval, onTick does nothing useful and only
        // onFinish acts; it runs on the main thread, so it may touch views directly.
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // A screen left during the wait uploads nothing.
                if (isFinishing || isDestroyed) return
                if (isOnline(context)) {
                    // The task receives this layout's result views and later makes one of them
                    // visible itself; this activity does not read its result.
                    addAndStartAsyncTaskVVS(UploadFile(
                            Symptoms.symptom,
                            uuid,
                            this@RequestData.context,
                            findViewById<RelativeLayout>(R.id.poorQuality),
                            this@RequestData.context,
                            findViewById<RelativeLayout>(R.id.undefinedResult),
                            findViewById<RelativeLayout>(R.id.apiError)
                    ))
                } else {
                    // Offline state: the error image, the retry button and the block holding the
                    // error text are all made visible together.
                    findViewById<ImageView>(R.id.internetError).visibility = View.VISIBLE
                    findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.internetBlock).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textInternet).text =
                            resources.getString(R.string.internetError)

                }
            }
        }.start()
        // Retry hides the button and the error image and switches the text to the checking
        // message; internetBlock stays visible, so that message is what the user sees during the
        // wait.
        findViewById<RoundKornerRelativeLayout>(R.id.againConnect).setOnClickListener {
            findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility = View.GONE
            findViewById<ImageView>(R.id.internetError).visibility = View.GONE
            findViewById<TextView>(R.id.textInternet).text =
                    resources.getString(R.string.internetCheck)
            // Each press starts a new one-second timer, which then repeats the same online check
            // as the first one.
            object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    if (isFinishing || isDestroyed) return
                    if (isOnline(context)) {
                        // When the network is back, the whole offline block is hidden before the
                        // upload starts.
                        findViewById<ImageView>(R.id.internetError).visibility = View.GONE
                        findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility =
                                View.GONE
                        findViewById<RelativeLayout>(R.id.internetBlock).visibility = View.GONE
                        addAndStartAsyncTaskVVS(UploadFile(
                                Symptoms.symptom,
                                uuid,
                                this@RequestData.context,
                                findViewById<RelativeLayout>(R.id.poorQuality),
                                this@RequestData.context,
                                findViewById<RelativeLayout>(R.id.undefinedResult),
                                findViewById<RelativeLayout>(R.id.apiError)
                        ))
                    } else {
                        // Still offline: the full error state is restored, which brings back the
                        // retry button so the check can be repeated any number of times.
                        findViewById<RelativeLayout>(R.id.internetBlock).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.internetError).visibility = View.VISIBLE
                        findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility =
                                View.VISIBLE
                        findViewById<TextView>(R.id.textInternet).text =
                                resources.getString(R.string.internetError)

                    }
                }
            }.start()

        }

    }

    /**
     * Does the network work off the main thread and keeps the result views as fields so
     * onPostExecute can show them. The symptom list needs at least nine entries; with eight,
     * symptom[8] throws, the outer catch leaves resultJson empty, and onPostExecute then shows
     * apiError.
     */
    class UploadFile(
            var symptom: ArrayList<Boolean>,
            var uuid: String,
            var context: Context,
            var poorQuality: RelativeLayout,
            var activity: Activity,
            var undefinedResult: RelativeLayout,
            var apiError: RelativeLayout
    ) : AsyncTask<Void, Void, String>() {

        /**
         * Stays empty unless a response body is actually read; that empty string is what reaches
         * onPostExecute after any failure.
         */
        var resultJson: String = ""
        override fun doInBackground(vararg params: Void?): String {

            try {
                // The same fixed paths are rebuilt in onPostExecute for deletion.
                var coughFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/cough.3gp")
                val MEDIA_TYPE: MediaType? = MediaType.parse("*/*")
                var breatheFile =
                    FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/breathe.3gp")

                // Only the breathing and speech files are checked for existence; together these
                // two flags pick one of the four form layouts below.
                val isBreathe = breatheFile.exists()

                var speakFile =
                        FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/speak.3gp")

                val isSpeak = speakFile.exists()

                // Keys are filled in a fixed order from symptom indices 0 to 8, each value a
                // Boolean, and the object is sent as a string form field.
                var symptomJSONObject = JSONObject()
                symptomJSONObject.put(
                        "temp",
                        symptom[0]
                )
                symptomJSONObject.put(
                        "siip",
                        symptom[1]
                )
                symptomJSONObject.put(
                        "kash",
                        symptom[2]
                )
                symptomJSONObject.put(
                        "slab",
                        symptom[3]
                )
                symptomJSONObject.put(
                        "diar",
                        symptom[4]
                )
                symptomJSONObject.put(
                        "yazk",
                        symptom[5]
                )
                symptomJSONObject.put(
                        "vkza",
                        symptom[6]
                )
                symptomJSONObject.put(
                        "diih",
                        symptom[7]
                )
                symptomJSONObject.put(
                        "gorl",
                        symptom[8]
                )

                // The endpoint is plain string concatenation, so NetModule.serverUrl must already
                // end with its path separator.
                val url = URL(NetModule.serverUrl + "upload")

                val client = OkHttpClient()
                var body: RequestBody? = null
                Log.e("uuid", uuid)
                Log.e("symptomJSONObject", symptomJSONObject.toString())
                Log.e("filenameCough", "cough.3gp")
                Log.e("MEDIA_TYPE", MEDIA_TYPE.toString())
                Log.e("cough", coughFile.toString())
                // The cough recording is always sent; breathing and speech are attached when recorded
                if (!isBreathe && !isSpeak) {
                    body =
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("platform", "android")
                            .addFormDataPart("device_id", uuid)
                            .addFormDataPart(
                                "symptoms",
                                symptomJSONObject.toString()
                            )
                            .addFormDataPart(
                                "cough",
                                "cough.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    coughFile
                                )
                            )
                            .build()
                } else if (isBreathe && !isSpeak) {
                    body =
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("platform", "android")
                            .addFormDataPart("device_id", uuid)
                            .addFormDataPart(
                                "symptoms",
                                symptomJSONObject.toString()
                            )
                            .addFormDataPart(
                                "cough",
                                "cough.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    coughFile
                                )
                            )
                            .addFormDataPart(
                                "breathe",
                                "breathe.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    breatheFile
                                )
                            )
                            .build()
                } else if (!isBreathe && isSpeak) {
                    body =
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("platform", "android")
                            .addFormDataPart("device_id", uuid)
                            .addFormDataPart(
                                "symptoms",
                                symptomJSONObject.toString()
                            )
                            .addFormDataPart(
                                "cough",
                                "cough.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    coughFile
                                )
                            )
                            .addFormDataPart(
                                "phrase",
                                "speak.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    speakFile
                                )
                            )
                            .build()
                } else {
                    body =
                        MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("platform", "android")
                            .addFormDataPart("device_id", uuid)
                            .addFormDataPart(
                                "symptoms",
                                symptomJSONObject.toString()
                            )
                            .addFormDataPart(
                                "cough",
                                "cough.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    coughFile
                                )
                            )
                            .addFormDataPart(
                                "breathe",
                                "breathe.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    breatheFile
                                )
                            )
                            .addFormDataPart(
                                "phrase",
                                "speak.3gp",
                                RequestBody.create(
                                    MEDIA_TYPE,
                                    speakFile
                                )
                            )
                            .build()

                }

                // The request carries a JSON Accept header and an Authorization header, and it
                // POSTs the multipart body built above.
                val request =
                    Request.Builder().url(url).addHeader(
                        "Content-Type",
                        "multipart/form-data"
                    )
                        .addHeader(
                            "Accept", "application/json"
                        )
                        .addHeader(
                            "Authorization",
                            "YOUR_API_KEY"
                        )
                        .post(body)
                        .build()

                try {
                    // execute blocks this background thread; use closes the response. The body is
                    // read whatever the HTTP status, so an error status still yields text for
                    // onPostExecute to parse.
                    client.newCall(request).execute().use { response ->
                        if (response.body() != null) {
                            resultJson = response.body()!!.string()
                        }
                    }
                } catch (e: Exception) {
                    try {
                        Log.e("Exception", e.toString())
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

            } catch (e: java.lang.Exception) {

                e.printStackTrace()
            }


            // Returns either the server's raw response text or an empty string.
            return resultJson
        }

        /**
         * Runs on the main thread with the string from doInBackground, so the layouts can be shown
         * here directly.
         */
        override fun onPostExecute(strJson: String) {
            super.onPostExecute(strJson)
            try {
                // An empty or non-JSON string throws here, and the catch below shows apiError.
                var json = JSONObject(strJson)
                Log.e("strJson", json.toString())
                // This is a substring test, not an equality test. Any status containing "udef" is
                // then split by covid_chance: 0.47 falls within 0.45 to 0.50 and shows
                // undefinedResult, while 0.30 or 0.60 shows poorQuality. A missing covid_chance
                // throws and leads to apiError.
                if (json.getString("covid_status").contains("udef")) {

                    val covid_chance = json.getDouble("covid_chance")

                    if (covid_chance >= 0.45 && covid_chance <= 0.50) {
                        undefinedResult.visibility = View.VISIBLE
                    } else {
                        poorQuality.visibility = View.VISIBLE
                    }
                } else if (json.getString("covid_status").contains("low") || json.getString(
                        "covid_status"
                    ).contains("high")
                ) {

                    // Status, device_id and uuid are copied from the response, so all three keys
                    // must be present; a missing one throws before the activity starts.
                    var i = Intent(context, ResultTest::class.java)
                    i.putExtra("covid_status", json.getString("covid_status"))
                    i.putExtra("device_id", json.getString("device_id"))
                    i.putExtra("uuid", json.getString("uuid"))
                    context.startActivity(i)
                    // Closing this screen keeps the back button from returning to the upload
                    // screen.
                    activity.finish()
                }
            } catch (ex: Exception) {
                // Any parsing or key error ends here, so the user sees the API error layout
                // instead of a blank screen.
                Log.e("Error", ex.toString())
                apiError.visibility = View.VISIBLE

            }

            // Deletion runs after the try/catch, so the recordings are removed after every result,
            // including errors, and a later upload never picks up these files.
            var fileCough = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/cough.3gp")

            // Three attempts are made in order, and each later one runs only if the file still
            // exists: a plain delete, a delete through the canonical path, then Context.deleteFile
            // by name.
            fileCough.delete()
            if (fileCough.exists()) {
                fileCough.getCanonicalFile().delete()
                if (fileCough.exists()) {
                    context.getApplicationContext().deleteFile(fileCough.getName())
                }
            }

            // The breathing file gets the same three-step removal; if it was never recorded, the
            // first delete does nothing and the exists checks stop the rest.
            var fileBreathe =
                FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/breathe.3gp")
            fileBreathe.delete()
            if (fileBreathe.exists()) {
                fileBreathe.getCanonicalFile().delete()
                if (fileBreathe.exists()) {
                    context.getApplicationContext().deleteFile(fileBreathe.getName())
                }
            }


            // The speech file is removed the same way, so after this callback none of the three
            // fixed paths are left to be read by the next upload.
            var fileSpeak =
                FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/speak.3gp")
            fileSpeak.delete()
            if (fileSpeak.exists()) {
                fileSpeak.getCanonicalFile().delete()
                if (fileSpeak.exists()) {
                    context.getApplicationContext().deleteFile(fileSpeak.getName())
                }
            }


        }

    }

    /**
     * activeNetworkInfo is null when there is no default network, which gives false. A network
     * that is still connecting already counts as online.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }


}
