/*
 * Checks the rules of the symptom list, the connection check and the recording steps. Each test
 * reaches its screen through AppTest's helpers or builds the activity directly. Symptom choices
 * live in the shared Symptoms.symptom list, which several tests read after clicking rows. A lost
 * connection is made by clearing the shadow ConnectivityManager's active network and later
 * restoring the saved one. The Android 5 case is made by changing Build.VERSION.SDK_INT for a
 * single click.
 */
package cough.sbermed.ai

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The rules of the symptom list, the connection check and the recording steps. */
class ScreensRulesTest : AppTest() {

    /**
     * Returns row i of the symptom list. Calling performClick on it does not idle the main looper,
     * unlike click().
     */
    private fun row(symptoms: Symptoms, i: Int) = symptoms.findViewById<LinearLayout>(R.id.listSymptoms).getChildAt(i)

    @Test
    fun continueNeedsAChoice() {
        val symptoms = toSymptoms()
        // Neither an empty choice nor a row clicked on and off again lets the list continue. If
        // either click had started an activity, nextStartedActivity would not be null.
        click(symptoms, R.id.selectSymptoms)
        row(symptoms, 3).performClick()
        row(symptoms, 3).performClick()
        click(symptoms, R.id.selectSymptoms)
        assertNull(shadowOf(symptoms).nextStartedActivity)
    }

    @Test
    fun noSymptomsClearsTheRows() {
        val symptoms = toSymptoms()
        row(symptoms, 1).performClick()
        row(symptoms, 2).performClick()
        // notSymptom clears every entry and every row's highlight, and it counts as a choice,
        // because continuing afterwards opens InternetCheck.
        click(symptoms, R.id.notSymptom)
        assertEquals(List(9) { false }, Symptoms.symptom)
        assertTrue((0..8).none { row(symptoms, it).findViewById<View>(R.id.symptomBackground).visibility == View.VISIBLE })
        click(symptoms, R.id.selectSymptoms)
        follow<InternetCheck>(symptoms)
        // visible() finds the first view with this id, so the check is on that highlight after row
        // 4 is clicked.
        row(symptoms, 4).performClick()
        assertFalse(visible(symptoms, R.id.symptomBackground))
    }

    @Test
    fun aRecreatedListStartsClear() {
        // Symptoms is built directly so that recreate() can be tested: the row 0 choice of the
        // first instance is gone, and only row 1 is set.
        val controller = Robolectric.buildActivity(Symptoms::class.java).setup()
        controller.get().findViewById<LinearLayout>(R.id.listSymptoms).getChildAt(0).performClick()
        controller.recreate()
        row(controller.get(), 1).performClick()
        assertEquals(listOf(false, true) + List(7) { false }, Symptoms.symptom)
    }

    @Test
    fun offlineShowsTheErrorAndRetryChecksAgain() {
        val check = toInternetCheck()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // The network is dropped before the two-second check runs, so the error text and the retry
        // button appear.
        connectivity.setActiveNetworkInfo(null)
        idle(2000)
        assertTrue(visible(check, R.id.internetError) && visible(check, R.id.againConnect))
        assertEquals(check.getString(R.string.internetError), check.findViewById<TextView>(R.id.textInternet).text.toString())
        connectivity.setActiveNetworkInfo(network)
        // Retry hides its button at once and checks again after another two seconds.
        click(check, R.id.againConnect)
        assertFalse(visible(check, R.id.againConnect))
        idle(2000)
        follow<StepRecordCough>(check)
    }

    @Test
    fun refusedStorageOpensThePermissionScreen() {
        val cough = toCough()
        // With only RECORD_AUDIO held, the button asks for READ_EXTERNAL_STORAGE first, then for
        // WRITE_EXTERNAL_STORAGE, one request at a time.
        grant(RECORD_AUDIO)
        click(cough, R.id.backgroundBtn)
        val request = shadowOf(cough).lastRequestedPermission
        assertEquals(listOf("android.permission.READ_EXTERNAL_STORAGE"), request.requestedPermissions.toList())
        cough.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val write = shadowOf(cough).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), write.requestedPermissions.toList())
        // Refusing the write permission opens PersmissionMicro.
        cough.onRequestPermissionsResult(write.requestCode, write.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        follow<PersmissionMicro>(cough)
    }

    @Test
    fun recordAgainRunsTheCountdownAgain() {
        val breathing = toBreathing()
        recordStep(breathing, "breathe.3gp")
        // repeatRecord hides the buttons and shows the countdown title, and the buttons come back
        // after five seconds.
        click(breathing, R.id.repeatRecord)
        assertFalse(visible(breathing, R.id.blockBtn))
        assertEquals(breathing.getString(R.string.step2TimerText), breathing.findViewById<TextView>(R.id.titleRes).text.toString())
        idle(5000)
        assertTrue(visible(breathing, R.id.blockBtn))
    }

    /** Before Android 6 the permissions come with the install, so the button records at once. */
    @Test
    fun beforeAndroid6EachStepRecordsAtOnce() {
        // All three permissions are granted up front, as an install on Android 5 would already
        // hold them.
        grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val cough = toCough()
        recordOnAndroid5(cough)
        click(cough, R.id.nextStep)
        val breathing = follow<StepRecordBreathing>(cough)
        recordOnAndroid5(breathing)
        click(breathing, R.id.nextStep)
        recordOnAndroid5(follow<StepRecordSpeak>(breathing))
    }

    private fun recordOnAndroid5(step: Activity) {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 22 only for the click and restored in finally, so the rest of this
        // test and the later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        try {
            click(step, R.id.backgroundBtn)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The timer must be visible straight after the click, and idle(5000) ends the recording
        // before the next step.
        assertTrue(visible(step, R.id.recordTimer))
        idle(5000)
    }
}
