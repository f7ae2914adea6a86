/*
 * Runs one screen that records five seconds of speech from the microphone into a 3GP file, then
 * lets the user repeat the take or go on to RequestData. A tap on backgroundBtn starts a
 * permission chain, microphone then storage write, which ends in createAudioRecorder followed by
 * RecordVoice. When the system has to ask, onRequestPermissionsResult resumes the chain.
 * RecordVoice drives a CountDownTimer that updates the countdown ring, and on finish it stops and
 * releases the shared mediaRecorder field and shows the result buttons. The circle's height is set
 * once in onCreate from dpWidth, which the finish step reuses to place the check mark.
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

class StepRecordSpeak : AppCompatActivity() {
    var context = this;

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult uses them to tell
     * which step of the chain answered, so the two must stay distinct.
     */
    val PERMISSIONS_REQUEST_WRITE = 1
    val PERMISSIONS_REQUEST_MICR = 2

    /**
     * Holds the recorder of the take in progress. createAudioRecorder replaces it, and the timer's
     * onFinish stops and releases it.
     */
    var mediaRecorder: MediaRecorder? = null
    /**
     * Pixel size computed in onCreate and read later in onFinish. It stays 0 until onCreate has
     * run.
     */
    var dpWidth = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_record_speak)

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // Screen width in pixels minus DP.dpToPx(160). This value is used both as the circle block
        // height and for the check mark margins.
        dpWidth = outMetrics.widthPixels - DP.dpToPx(160)


        // The cast holds only while circleBlock sits inside a LinearLayout in the layout;
        // otherwise it throws ClassCastException.
        val params = findViewById<RoundKornerRelativeLayout>(R.id.circleBlock).layoutParams as LinearLayout.LayoutParams
        params.height = dpWidth
        findViewById<RoundKornerRelativeLayout>(R.id.circleBlock).setLayoutParams(
            params
        )


        // The Boolean result is ignored because the chain itself goes on to recording once the
        // permissions are granted.
        findViewById<RoundKornerRelativeLayout>(R.id.backgroundBtn).setOnClickListener {
            checkPermissionRecordAudio(this)
        }
        findViewById<RoundKornerRelativeLayout>(R.id.repeatRecord).setOnClickListener {
            // A new recorder is started before RecordVoice because its onFinish stops and
            // releases the last one. Every take writes to the same speak.3gp path.
            createAudioRecorder()
            findViewById<LinearLayout>(R.id.blockBtn).visibility = LinearLayout.GONE

            findViewById<TextView>(R.id.titleRes).text = resources.getString(R.string.step3TimerText)



            RecordVoice()

        }

        // Both nextStep and skipSpet open RequestData and finish this activity, which is the only
        // way off this screen since back is ignored.
        findViewById<RoundKornerRelativeLayout>(R.id.nextStep).setOnClickListener {
           startActivity(Intent(this, RequestData::class.java))
           finish()
        }

        findViewById<RoundKornerRelativeLayout>(R.id.skipSpet).setOnClickListener {
            startActivity(Intent(this, RequestData::class.java))
            finish()
        }
    }


    /**
     * Switches the views to recording mode and runs the five-second countdown. It does not start
     * the recorder itself, so callers must do that first.
     */
    fun RecordVoice(){
        findViewById<ImageView>(R.id.Covichka).visibility = ImageView.VISIBLE
        findViewById<TextView>(R.id.Phrase).visibility = TextView.VISIBLE
        findViewById<RelativeLayout>(R.id.content).visibility = RelativeLayout.GONE
        findViewById<RelativeLayout>(R.id.recordTimer).visibility = RelativeLayout.VISIBLE
        findViewById<RelativeLayout>(R.id.parentBlockBtn).visibility = RelativeLayout.VISIBLE
        (findViewById<AdCircleProgress>(R.id.pgb_progress)).setFinishedStrokeColor(
            Color.parseColor(
                "#6BEAC7"
            )
        )


        findViewById<ImageView>(R.id.check).visibility = ImageView.GONE
        findViewById<TextView>(R.id.timerText).visibility = TextView.VISIBLE
        // The first tick shows 5 with progress 5*20 = 100, the next shows 4 with 80, and so on, so
        // the ring empties as time passes.
        var counter = 5
        object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.timerText).text = counter.toString()
                (findViewById<AdCircleProgress>(R.id.pgb_progress)).setProgress(counter*20)
                counter--
            }

            /**
             * When time is up, this sizes the check mark, ends the take and swaps the countdown
             * views for the result views.
             */
            override fun onFinish() {
                val lp = findViewById<ImageView>(R.id.check).layoutParams as RelativeLayout.LayoutParams
                // Example: with dpWidth 920, the mask is 920/4.67 ≈ 197, so the margin is (920 -
                // 197) / 2 ≈ 361 after toInt truncation, applied equally on all four sides.
                val dpWidthMask = dpWidth/4.67
                val margin = (((dpWidth  - dpWidthMask) / 2).toInt())
                lp.setMargins(margin, margin, margin,margin);
                findViewById<ImageView>(R.id.check).setLayoutParams(lp)



                // This only works if createAudioRecorder ran before RecordVoice. Every caller
                // starts the recorder first, and stop() here ends the file; release() frees the
                // recorder, since each take builds a new one.
                mediaRecorder!!.stop()
                mediaRecorder!!.release()

                // Shows the repeat and next buttons again after the repeat handler hid them.
                findViewById<LinearLayout>(R.id.blockBtn).visibility = LinearLayout.VISIBLE

                (findViewById<AdCircleProgress>(R.id.pgb_progress)).setProgress(100)
                (findViewById<AdCircleProgress>(R.id.pgb_progress)).setFinishedStrokeColor(Color.BLACK)

                findViewById<TextView>(R.id.titleRes).text = resources.getString(R.string.ready)
                findViewById<ImageView>(R.id.Covichka).visibility = ImageView.GONE
                findViewById<TextView>(R.id.Phrase).visibility = TextView.GONE
                findViewById<ImageView>(R.id.check).visibility = ImageView.VISIBLE
                findViewById<TextView>(R.id.timerText).visibility = TextView.GONE


            }
        }.start()
    }

    /**
     * Builds a new recorder and starts it at once. The order source, format, encoder, file,
     * prepare, start is the order MediaRecorder requires, and calling these out of order throws
     * IllegalStateException.
     */
    fun createAudioRecorder() {
        val root = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )

        // The file name is fixed, so each take overwrites the previous file in the public
        // Downloads folder.
        val outputfile: String = root.path + "/speak.3gp"

        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        mediaRecorder!!.setOutputFile(outputfile)
        mediaRecorder!!.prepare()
        mediaRecorder!!.start()




    }

    /**
     * The permission flow is microphone, then storage write, then recording. When a request has to
     * be made, the flow continues in onRequestPermissionsResult instead of here. Before Android 6
     * the permissions come with the install, so the flow goes straight on.
     */
    fun checkPermissionRecordAudio(context: Context): Boolean {
        // The runtime grant is checked only on Android 6 and later. Below that the condition is
        // false and the else branch runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                (context as Activity),
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSIONS_REQUEST_MICR
            )
            // PERMISSIONS_REQUEST_MICR is a
            // constant int for the permission, defined locally
            return false
        } else {
            checkPermissionWRITE_EXTERNAL_STORAGE(this)
        }
        return true
    }

    /**
     * Second link of the chain. When storage write is already granted, it hides startRecord,
     * scrolls the content to the top and starts recording, the same steps the grant path of
     * onRequestPermissionsResult repeats.
     */
    fun  checkPermissionWRITE_EXTERNAL_STORAGE(context: Context) :Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_WRITE)
            // PERMISSIONS_REQUEST_WRITE is a
            // constant int for the permission, defined locally
            return false
        }
        else {
            createAudioRecorder()
            findViewById<RelativeLayout>(R.id.startRecord).visibility = RelativeLayout.GONE
            findViewById<ScrollView>(R.id.scrollContent).scrollTo(0, 0);
            RecordVoice()
        }
        return true
    }

    /**
     * Resumes the chain after the system dialog. It rechecks each permission with
     * checkSelfPermission rather than reading grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSIONS_REQUEST_MICR) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                checkPermissionWRITE_EXTERNAL_STORAGE(this)

            } else {
                // A denied microphone grant opens the PersmissionMicro screen without finishing
                // this one.
                startActivity(Intent(this, PersmissionMicro::class.java))
            }
        }
        // A storage grant goes straight to recording, matching the else branch of
        // checkPermissionWRITE_EXTERNAL_STORAGE. A denial also opens PersmissionMicro.
        if (requestCode == PERMISSIONS_REQUEST_WRITE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                createAudioRecorder()
                findViewById<RelativeLayout>(R.id.startRecord).visibility = RelativeLayout.GONE
                findViewById<ScrollView>(R.id.scrollContent).scrollTo(0, 0);
                RecordVoice()
            } else {
                startActivity(Intent(this, PersmissionMicro::class.java))
            }

        }
    }

    /**
     * Leaving the body empty blocks the back button, so the user stays here until one of the two
     * navigation buttons is pressed.
     */
    override fun onBackPressed() {
        // do nothing.
    }

}
