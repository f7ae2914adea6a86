/*
 * Records a short audio clip after getting the needed permissions. A button click walks a chain of
 * runtime checks for the microphone, reading storage and writing storage. Once all are held, it
 * starts a MediaRecorder that writes to the public Downloads folder and shows a five-second
 * countdown. When the countdown ends, the recorder is stopped and released, and buttons appear to
 * record again or go on to StepRecordBreathing. A denied request opens PersmissionMicro instead.
 * mediaRecorder is shared state: createAudioRecorder must set it before the timer's onFinish stops
 * it.
 */
package cough.sbermed.ai

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.app.adprogressbarlib.AdCircleProgress
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout

import cough.sbermed.ai.Utils.DP

class StepRecordCough : AppCompatActivity() {

    var mediaRecorder : MediaRecorder? = null
    /**
     * Pixel size set once in onCreate. It becomes the circle block's height and is reused in
     * onFinish to size the check mark's margins.
     */
    var dpWidth = 0
    var context: StepRecordCough = this
    /**
     * Request codes that route answers to onRequestPermissionsResult. The read-storage request
     * also uses PERMISSIONS_REQUEST_MICR.
     */
    val PERMISSIONS_REQUEST_WRITE = 1
    val PERMISSIONS_REQUEST_MICR = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_record_cough)

        // Размеры
        val display = this.getWindowManager().getDefaultDisplay()
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        dpWidth = outMetrics.widthPixels - DP.dpToPx(160)
        val params = findViewById<RoundKornerRelativeLayout>(R.id.circleBlock).getLayoutParams() as LinearLayout.LayoutParams
        params.height = dpWidth
        findViewById<RoundKornerRelativeLayout>(R.id.circleBlock).setLayoutParams(params)

        // Клики
        // Запустить запись
        (findViewById<RoundKornerRelativeLayout>(R.id.backgroundBtn)).setOnClickListener {
            // Starts the permission chain. If every permission is already held, it runs straight
            // through to recording; otherwise it pauses on a system dialog and resumes in
            // onRequestPermissionsResult.
            checkPermissionRecordAudio(this)
        }
        // Записать заново
        (findViewById<RoundKornerRelativeLayout>(R.id.repeatRecord)).setOnClickListener {
            createAudioRecorder()
            (findViewById<LinearLayout>(R.id.blockBtn)).visibility = View.GONE
            (findViewById<TextView>(R.id.titleRes)).text = resources.getString(R.string.step1TimerText)
            RecordVoice()
        }
        // Далее
        (findViewById<RoundKornerRelativeLayout>(R.id.nextStep)).setOnClickListener {
            // finish removes this step from the back stack, so going back from the next screen
            // does not return here.
            startActivity(Intent(this, StepRecordBreathing::class.java))
            finish()
        }
    }

    // Show the recording countdown and stop the recorder when it ends
    fun RecordVoice() {

        (findViewById<RelativeLayout>(R.id.content)).visibility = View.GONE
        (findViewById<RelativeLayout>(R.id.recordTimer)).visibility = View.VISIBLE
        (findViewById<RelativeLayout>(R.id.parentBlockBtn)).visibility = View.VISIBLE

        // Сброс прогресс бара
        (findViewById<AdCircleProgress>(R.id.pgb_progress)).finishedStrokeColor = Color.parseColor("#6BEAC7");
        (findViewById<ImageView>(R.id.check)).visibility = View.GONE
        (findViewById<TextView>(R.id.timerText)).visibility = View.VISIBLE

        // Время записи
        var tm = 5
        // tm starts at 5 and drops after each tick, so the ticks show 5, 4, 3… with progress 100,
        // 80, 60…. tm*20 maps 5 to a full ring.
        object: CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                (findViewById<TextView>(R.id.timerText)).text = tm.toString()
                (findViewById<AdCircleProgress>(R.id.pgb_progress)).setProgress(tm*20)
                tm--
            }

            /**
             * Stops and releases the recorder this timer was started for; every caller runs
             * createAudioRecorder just before RecordVoice, so mediaRecorder is set here.
             */
            override fun onFinish() {
                // Точка
                var params = (findViewById<ImageView>(R.id.check)).getLayoutParams() as RelativeLayout.LayoutParams
                // Centres the check image. For dpWidth 467, margin is 100 and margin2 is
                // (467-100)/2 = 183, so the image gets a 101 px square in the middle.
                val margin = dpWidth/4.67
                val margin2 = ((dpWidth-margin)/2).toInt()
                params.leftMargin = margin2
                params.rightMargin = margin2
                params.topMargin = margin2
                params.bottomMargin = margin2
                (findViewById<ImageView>(R.id.check)).setLayoutParams(params)

                // Таймер
                mediaRecorder!!.stop()
                // A released recorder cannot be used again, which is why each new recording builds
                // a fresh one in createAudioRecorder.
                mediaRecorder!!.release()
                (findViewById<LinearLayout>(R.id.blockBtn)).visibility = View.VISIBLE
                (findViewById<AdCircleProgress>(R.id.pgb_progress)).setProgress(100)
                (findViewById<AdCircleProgress>(R.id.pgb_progress)).finishedStrokeColor = Color.parseColor("#000000")
                (findViewById<TextView>(R.id.titleRes)).text = resources.getString(R.string.ready)
                (findViewById<ImageView>(R.id.check)).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.timerText)).visibility = View.GONE
            }
        }.start()
    }

    // RECORD Create Audio Recorder
    fun createAudioRecorder() {
        val path = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        // The path is the same every time, so each recording overwrites the previous file.
        var outputFile: String = path.getPath() + "/cough.3gp"
        mediaRecorder = MediaRecorder()
        // MediaRecorder needs this order: source, then format, then encoder and file, then prepare
        // before start. Capture begins at start, just before RecordVoice shows the countdown.
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        mediaRecorder!!.setOutputFile(outputFile)
        mediaRecorder!!.prepare()
        mediaRecorder!!.start()
    }

    // Permission Recording Audio
    fun checkPermissionRecordAudio(context: Context): Boolean {
        // Before Android 6 the permissions come with the install, so the chain goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns false once the dialog is requested. The answer arrives in
            // onRequestPermissionsResult under PERMISSIONS_REQUEST_MICR.
            ActivityCompat.requestPermissions( context as Activity, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_REQUEST_MICR)
            return false
        } else {
            checkPermissionREAD_EXTERNAL_STORAGE(this)
        }
        return true
    }

    // Permission Read External Storage
    fun checkPermissionREAD_EXTERNAL_STORAGE(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This request reuses the microphone code, so its answer goes to the microphone branch
            // of onRequestPermissionsResult. That branch checks RECORD_AUDIO and moves on to the
            // write check.
            ActivityCompat.requestPermissions( context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_MICR)
            return false
        } else {
            checkPermissionWRITE_EXTERNAL_STORAGE(this)
        }
        return true
    }

    // Permission Write External Storage
    fun checkPermissionWRITE_EXTERNAL_STORAGE(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_WRITE)
            return false
        } else {
            // End of the chain with every permission held: recording starts, the intro panel is
            // hidden and the scroll view returns to the top so the timer is visible.
            createAudioRecorder()
            (findViewById<RelativeLayout>(R.id.startRecord)).visibility = View.GONE
            (findViewById<ScrollView>(R.id.scrollContent)).scrollTo(0, 0)
            RecordVoice()
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a microphone answer, the chain resumes at the write check and skips the read
        // check. If RECORD_AUDIO is still not granted, the user is sent to PersmissionMicro.
        if (requestCode == PERMISSIONS_REQUEST_MICR) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                checkPermissionWRITE_EXTERNAL_STORAGE(this)
            }else{
                startActivity(Intent(this, PersmissionMicro::class.java))
            }
        }
        if (requestCode == PERMISSIONS_REQUEST_WRITE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Same steps as the end of checkPermissionWRITE_EXTERNAL_STORAGE, run here because
                // the chain paused on the write dialog.
                createAudioRecorder()
                (findViewById<RelativeLayout>(R.id.startRecord)).visibility = View.GONE
                (findViewById<ScrollView>(R.id.scrollContent)).scrollTo(0, 0)
                RecordVoice()
            }else{
                startActivity(Intent(this, PersmissionMicro::class.java))
            }
        }
    }

    /**
     * super is not called, so the back button does nothing on this screen.
     */
    override fun onBackPressed() {
    }
}
