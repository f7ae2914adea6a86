/*
 * Records a five-second breathing sample from the microphone into a fixed 3GP file in the public
 * Downloads folder, then lets the user repeat the take or move on to StepRecordSpeak. Tapping the
 * start button runs a permission chain, microphone first and storage second, and recording begins
 * only once both are granted. createAudioRecorder starts the recorder and RecordVoice runs the
 * on-screen countdown, whose onFinish stops and releases that recorder. dpWidth is computed once
 * in onCreate and sizes both the progress circle and the check mark inside it.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cough.sbermed.ai.Utils.DP
import kotlinx.android.synthetic.main.activity_step_record_breathing.*

class StepRecordBreathing : AppCompatActivity() {
    // Side length in pixels of the square recording circle, set in onCreate and read again when
    // the check mark is centred.
    var dpWidth: Int = 0
    var context: StepRecordBreathing = this@StepRecordBreathing
    var mediaRecorder: MediaRecorder? = null
    // Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
    // decide which step of the chain resumes.
    val PERMISSIONS_REQUEST_WRITE = 1
    val PERMISSIONS_REQUEST_MICR = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_record_breathing)
        val display = getWindowManager().getDefaultDisplay()
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // The circle spans the screen width minus the pixel value DP.dpToPx gives for 160, leaving
        // a margin around it.
        dpWidth = outMetrics.widthPixels - DP.dpToPx(160)
        (circleBlock.layoutParams as LinearLayout.LayoutParams).apply {
            height = dpWidth
            circleBlock.layoutParams = this
        }
        backgroundBtn.setOnClickListener(View.OnClickListener {
            checkPermissionRecordAudio(this)
        })
        // A repeat take skips the permission chain and builds a new recorder before restarting the
        // countdown.
        repeatRecord.setOnClickListener(View.OnClickListener {
            createAudioRecorder()
            blockBtn.setVisibility(View.GONE)
            titleRes.setText(getResources().getString(R.string.step2TimerText))
            RecordVoice()
        })
        // Both buttons open StepRecordSpeak and finish this activity, so it is not kept on the
        // back stack.
        nextStep.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, StepRecordSpeak::class.java))
            finish()
        })
        skipSpet.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, StepRecordSpeak::class.java))
            finish()
        })
    }



    fun RecordVoice() {
        content.setVisibility(View.GONE)
        recordTimer.setVisibility(View.VISIBLE)
        parentBlockBtn.setVisibility(View.VISIBLE)
        pgb_progress.setFinishedStrokeColor(Color.parseColor("#6BEAC7"))
        check.setVisibility(View.GONE)
        timerText.setVisibility(View.VISIBLE)
        // tm mirrors the seconds left: the first tick shows 5 with progress 100, the next shows 4
        // with 80, and so on, 20 per second.
        var tm = 5
        object : CountDownTimer(5000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                timerText.setText("" + tm)
                pgb_progress.setProgress(tm * 20)
                tm--
            }

            override fun onFinish() {
                (check.layoutParams as RelativeLayout.LayoutParams).apply {
                    // center the check mark: its size is a fixed fraction of the circle
                    val mark = dpWidth / 4.67
                    // Example: with dpWidth 700 the mark is about 149.9, so each margin is (700 −
                    // 149.9) / 2 = 275 after truncation.
                    val spaces = ((dpWidth - mark) / 2).toInt()
                    leftMargin = spaces
                    rightMargin = spaces
                    topMargin = spaces
                    bottomMargin = spaces
                }
                // Assigning the params back to the view makes it lay out again with the new
                // margins.
                check.layoutParams = check.layoutParams
                // The recorder must already be started here; both callers run createAudioRecorder
                // just before RecordVoice. Each take builds a new one, so this one is released.
                mediaRecorder!!.stop()
                mediaRecorder!!.release()
                blockBtn.setVisibility(View.VISIBLE)
                pgb_progress.setProgress(100)
                pgb_progress.setFinishedStrokeColor(Color.BLACK)
                titleRes.setText(getResources().getString(R.string.ready))
                check.setVisibility(View.VISIBLE)
                timerText.setVisibility(View.GONE)
            }
        }.start()
    }

    fun createAudioRecorder() {

        val path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        // Every take writes to this same path.
        val outputFile = path + "/breathe.3gp"
        // MediaRecorder needs this exact order: source, then format, then encoder, then output
        // file, then prepare, then start.
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        mediaRecorder!!.setOutputFile(outputFile)
        mediaRecorder!!.prepare();
        mediaRecorder!!.start()
    }

    // The microphone is checked first and storage second. Once both are granted, recording starts
    // inside the storage check. False means a request is pending and onRequestPermissionsResult
    // continues the chain. Before Android 6 the permissions come with the install, so the chain
    // goes straight on.
    fun checkPermissionRecordAudio(context:Context):Boolean {
        // On versions before Android 6 the short-circuit skips checkSelfPermission entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(context,
             Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSIONS_REQUEST_MICR
            )
            return false
        }else
        {
            checkPermissionWRITE_EXTERNAL_STORAGE(this)
        }
        // True is returned even when the storage step has just sent a request of its own.
        return true
    }
    fun checkPermissionWRITE_EXTERNAL_STORAGE(context:Context):Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_WRITE
            )
            return false
        }else
        {

            // Same start sequence as the granted branch in onRequestPermissionsResult; the scroll
            // resets the view to the top so the timer is visible.
            createAudioRecorder()
            startRecord.setVisibility(View.GONE)
            scrollContent.scrollTo(0,0)
            RecordVoice()
        }
        return true
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if ((requestCode == PERMISSIONS_REQUEST_MICR)) {
            // The decision re-reads the current permission state rather than grantResults; a
            // denial of either permission opens PersmissionMicro.
            if((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)){
                checkPermissionWRITE_EXTERNAL_STORAGE(this)
            }else {
                startActivity(Intent(this, PersmissionMicro::class.java))
            }
        }
        if ((requestCode == PERMISSIONS_REQUEST_WRITE)) {
            if((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                createAudioRecorder()
                startRecord.setVisibility(View.GONE)
                scrollContent.scrollTo(0,0)
                RecordVoice()
            }else {
                startActivity(Intent(this, PersmissionMicro::class.java))
            }
        }
    }
    // The back press is consumed without calling super, so the system back button does not leave
    // this screen.
    override fun onBackPressed() {

    }

}
