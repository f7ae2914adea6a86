/*
 * Walks through each job a user does in the app, from reading the licence to sharing the result.
 * AppTest's helpers move between screens by following the intent each activity starts, so a test
 * fails at the first screen that starts the wrong one. Recordings are made by granting the
 * permissions and writing the file the recorder would write. Uploads go to AnalysisServer, and the
 * tests read back the form fields and diagnoses it records. The last tests check the cleanup of
 * requests and AsyncTasks when an activity is destroyed, and DismissDialogListener.
 */
package cough.sbermed.ai

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.disposables.Disposables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** One test a job of the app, each from the launcher, through the intents the app starts. */
class JobsTest : AppTest() {

    @Test
    fun readTheLicence() {
        // The launch intent resolves to Tutorial, so the cast holds.
        val tutorial = launch() as Tutorial
        // Under the default locale the English licence text is shown.
        assertTrue(tutorial.findViewById<TextView>(R.id.privacy).text.contains("License agreement"))
        click(tutorial, R.id.terms)
        assertTrue(visible(tutorial, R.id.termsBlock))
        // The first back press closes the terms block, not the activity; only the second press
        // finishes it.
        tutorial.onBackPressed()
        assertFalse(visible(tutorial, R.id.termsBlock))
        assertFalse(tutorial.isFinishing)
        tutorial.onBackPressed()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun agreeThenGoOn() {
        val tutorial = launch()
        // Until agree is clicked, neither agreeWithTerms nor nextPage starts the next screen.
        click(tutorial, R.id.agreeWithTerms)
        click(tutorial, R.id.nextPage)
        assertNull(shadowOf(tutorial).nextStartedActivity)
        // Agreeing switches both icons to their active drawables and turns agreeWithTerms green,
        // and clicking it then starts Symptoms.
        click(tutorial, R.id.agree)
        assertEquals(R.drawable.terms_active, icon(tutorial.findViewById(R.id.iconTerms)))
        assertEquals(R.drawable.terms_agree_active, icon(tutorial.findViewById(R.id.iconTermsAgree)))
        assertEquals(0xFF6BEAC7.toInt(), color(tutorial.findViewById(R.id.agreeWithTerms)))
        click(tutorial, R.id.agreeWithTerms)
        follow<Symptoms>(tutorial)
    }

    @Test
    fun updatePrompt() {
        // The server offers 2.0 instead of the 1.0 that the other tests serve, so Tutorial shows
        // the update sheet.
        serveVersion("2.0")
        val (tutorial, sheet) = launchToSheet()
        assertEquals("2.0", sheet.findViewById<TextView>(R.id.textVersion).text.toString())
        sheet.findViewById<View>(R.id.btnOK).performClick()
        // OK opens the store listing through a market URI that names the app's package, and it
        // also dismisses the sheet.
        assertEquals(Uri.parse("market://details?id=cough.sbermed.ai"), shadowOf(tutorial).nextStartedActivity.data)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun pickSymptoms() {
        val symptoms = toSymptoms()
        val rows = symptoms.findViewById<LinearLayout>(R.id.listSymptoms)
        // There are nine rows. Clicking rows 0 and 8 sets the first and last entries of the shared
        // Symptoms.symptom list.
        assertEquals(9, rows.childCount)
        rows.getChildAt(0).performClick()
        rows.getChildAt(8).performClick()
        assertEquals(listOf(true, false, false, false, false, false, false, false, true), Symptoms.symptom)
        click(symptoms, R.id.selectSymptoms)
        follow<InternetCheck>(symptoms)
    }

    @Test
    fun connectionCheck() {
        val check = toInternetCheck()
        // InternetCheck moves on after two seconds: nothing has started at 1.5 s, and the cough
        // step has started by 2 s.
        idle(1500)
        assertNull(shadowOf(check).peekNextStartedActivity())
        idle(500)
        follow<StepRecordCough>(check)
    }

    @Test
    fun recordACough() {
        val cough = toCough()
        click(cough, R.id.backgroundBtn)
        // With no permission held, the first request asks for RECORD_AUDIO alone.
        val request = shadowOf(cough).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
        grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The permissions are granted in the shadow, and then the result is delivered to the
        // activity by hand.
        cough.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(visible(cough, R.id.recordTimer))
        // The countdown starts at 5. After 5000 ms the step shows Ready with its buttons, and the
        // recorder has been released.
        assertEquals("5", cough.findViewById<TextView>(R.id.timerText).text.toString())
        idle(5000)
        assertEquals("Ready", cough.findViewById<TextView>(R.id.titleRes).text.toString())
        assertTrue(visible(cough, R.id.blockBtn) && visible(cough, R.id.check))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(cough.mediaRecorder).state)
        click(cough, R.id.nextStep)
        follow<StepRecordBreathing>(cough)
    }

    @Test
    fun recordBreathing() {
        val breathing = toBreathing()
        // recordStep grants the permissions, clicks the button, writes breathe.3gp and waits out
        // the five seconds.
        recordStep(breathing, "breathe.3gp")
        assertEquals("Ready", breathing.findViewById<TextView>(R.id.titleRes).text.toString())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(breathing.mediaRecorder).state)
        click(breathing, R.id.nextStep)
        follow<StepRecordSpeak>(breathing)
    }

    @Test
    fun recordAPhrase() {
        val breathing = toBreathing()
        // Skipping breathing still leads to the phrase step.
        click(breathing, R.id.skipSpet)
        val speak = follow<StepRecordSpeak>(breathing)
        grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        click(speak, R.id.backgroundBtn)
        // The phrase is visible only while the recording runs.
        assertTrue(visible(speak, R.id.Phrase))
        idle(5000)
        assertFalse(visible(speak, R.id.Phrase))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(speak.mediaRecorder).state)
        click(speak, R.id.nextStep)
        follow<RequestData>(speak)
    }

    @Test
    fun grantAccess() {
        val cough = toCough()
        click(cough, R.id.backgroundBtn)
        // Denying the audio permission makes the step start PersmissionMicro, and the test builds
        // that screen from the intent the step started.
        cough.onRequestPermissionsResult(2, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        val controller = Robolectric.buildActivity(PersmissionMicro::class.java, shadowOf(cough).nextStartedActivity).setup()
        val screen = controller.get()
        // Back does not leave the permission screen.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        click(screen, R.id.goToSettings)
        val settings = shadowOf(screen).nextStartedActivity
        // goToSettings opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:cough.sbermed.ai", settings.dataString)
        grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // After the permissions are granted, pausing and resuming the screen finishes it.
        controller.pause().resume()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun getTheAnalysis() {
        // One symptom gives chance 0.10, which is below 0.45, so the status is "low".
        val request = toRequestData()
        upload(request)
        val result = shadowOf(request).nextStartedActivity
        assertEquals(ResultTest::class.java.name, result.component!!.className)
        assertEquals("low", result.getStringExtra("covid_status"))
        // ResultTest receives the device_id that the upload carried, RequestData finishes, and the
        // cough file is deleted.
        assertEquals(server.uploads[0]["device_id"], result.getStringExtra("device_id"))
        assertTrue(request.isFinishing)
        assertFalse(File(downloads(), "cough.3gp").exists())
    }

    @Test
    fun seeTheResult() {
        val result = toResult()
        // A low result shows a green title, the happy face and the low text, together with the
        // device ID from the upload.
        assertEquals(0xFF6BEAC7.toInt(), (result.findViewById<View>(R.id.titleBack).background as ColorDrawable).color)
        assertEquals(R.drawable.happy_smile, icon(result.findViewById(R.id.smileIcon)))
        assertEquals(result.getString(R.string.resultLow), result.findViewById<TextView>(R.id.textResult).text.toString())
        assertEquals("Your device ID: " + server.uploads[0]["device_id"], result.findViewById<TextView>(R.id.id).text.toString())
        click(result, R.id.againStart)
        assertTrue(result.isFinishing)
    }

    @Test
    fun reportADiagnosis() {
        val result = toResult()
        click(result, R.id.help)
        // The help button swaps the result block for the send form.
        assertTrue(visible(result, R.id.blockSend) && !visible(result, R.id.blockResult))
        click(result, R.id.covidCheck)
        click(result, R.id.sendResult)
        waitFor { visible(result, R.id.spasibo) }
        // The server stores the diagnosis under the uuid that was passed to ResultTest, and it is
        // true because covidCheck was chosen.
        assertEquals(mapOf(result.intent.getStringExtra("uuid") to true), server.answers.toMap())
    }

    @Test
    fun shareTheResult() {
        val result = toResult()
        // The image is captured through the output stream registered for MEDIA_IMAGE, the URI of
        // the first image put into the media store.
        val image = sharedImage(result) { click(result, R.id.share) }
        val chooser = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND whose stream is that image.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(MEDIA_IMAGE, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertNear(0x2EB872, image)
    }

    @Test
    fun baseActivityUpkeep() {
        val controller = Robolectric.buildActivity(Tutorial::class.java).setup()
        val request = Disposables.empty()
        val tasks = List(2) {
            object : AsyncTask<Void, Void, String>() {
                override fun doInBackground(vararg params: Void?) = ""
            }
        }
        // One Disposable and two AsyncTasks are handed to the activity, and only the second task
        // is started. Destroying the activity must dispose the Disposable and cancel both tasks.
        controller.get().doRequest(request)
        controller.get().addAsyncTask(tasks[0])
        controller.get().addAndStartAsyncTaskVVS(tasks[1])
        controller.destroy()
        assertTrue(request.isDisposed && tasks.all { it.isCancelled })
    }

    @Test
    fun closeADialogOnClick() {
        val dialog = Dialog(launch())
        val view = View(dialog.context)
        dialog.setContentView(view)
        dialog.show()
        // A click dismisses the dialog the listener was given.
        view.setOnClickListener(DismissDialogListener(dialog))
        view.performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Returns the resource ID the drawable was created from, as Robolectric records it.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun color(view: View) = (view.background as ColorDrawable).color
}
