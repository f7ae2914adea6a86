package cough.sbermed.ai

import analysisserver.AnalysisServer
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import cough.sbermed.ai.Utils.retrofit.NetModule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * Plays the device and the user: starts the stand-in server, points the app at it, starts the
 * launcher activity and follows the intents that the app itself starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** Where the first image put into the media store goes. */
        val MEDIA_IMAGE: Uri = Uri.parse("content://media/external/images/media/1")
    }

    lateinit var server: AnalysisServer
    val app get() = RuntimeEnvironment.getApplication()

    /** Drives the activity started last through its life. */
    lateinit var controller: ActivityController<Activity>

    @Before
    fun startServer() {
        server = AnalysisServer("1.0")
        NetModule.serverUrl = server.url
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    @After
    fun stopServer() = server.stop()

    /** Restarts the server offering another app version. */
    fun serveVersion(version: String) {
        server.stop()
        server = AnalysisServer(version)
        NetModule.serverUrl = server.url
    }

    /** Starts the launcher activity and waits for the update sheet. */
    fun launchToSheet(): Pair<Activity, Dialog> {
        val activity = launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return activity to ShadowDialog.getLatestDialog()
    }

    /** The activity the manifest marks MAIN/LAUNCHER, started as the launcher starts it. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        return controller.get()
    }

    /** Starts the activity that [from] has just asked for, with the intent it gave. */
    inline fun <reified T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${T::class.simpleName}, got $intent", intent?.component?.className == T::class.java.name)
        return start(intent) as T
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the main looper run, in real time, for [millis]. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    /** Lets background work (HTTP calls, AsyncTasks) finish and the main looper run, until [done]. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
        assertTrue("timed out", done())
    }

    fun downloads(): File =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    /** What MediaRecorder would have written. */
    fun record(name: String, content: String = "audio of $name") = File(downloads(), name).writeText(content)

    fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun toSymptoms(): Symptoms {
        val tutorial = launch()
        click(tutorial, R.id.termsAgree)
        click(tutorial, R.id.nextPage)
        return follow(tutorial)
    }

    fun toInternetCheck(rows: List<Int> = listOf(0)): InternetCheck {
        val symptoms = toSymptoms()
        rows.forEach { symptoms.findViewById<LinearLayout>(R.id.listSymptoms).getChildAt(it).performClick() }
        click(symptoms, R.id.selectSymptoms)
        return follow(symptoms)
    }

    fun toCough(rows: List<Int> = listOf(0)): StepRecordCough {
        val check = toInternetCheck(rows)
        idle(2000)
        return follow(check)
    }

    /** Records a step with every permission granted: the button, the recorder's file, 5 s. */
    fun recordStep(step: Activity, file: String, content: String = "audio of $file") {
        grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        click(step, R.id.backgroundBtn)
        record(file, content)
        idle(5000)
    }

    fun toBreathing(rows: List<Int> = listOf(0), cough: String = "audio of cough"): StepRecordBreathing {
        val step = toCough(rows)
        recordStep(step, "cough.3gp", cough)
        click(step, R.id.nextStep)
        return follow(step)
    }

    /** From the launcher to RequestData: the symptom rows chosen, then the recordings (null: skipped). */
    fun toRequestData(rows: List<Int> = listOf(0), cough: String = "audio of cough", breathe: String? = null,
                      phrase: String? = null): RequestData {
        val breathing = toBreathing(rows, cough)
        breathe?.let { recordStep(breathing, "breathe.3gp", it) }
        click(breathing, if (breathe == null) R.id.skipSpet else R.id.nextStep)
        val speak = follow<StepRecordSpeak>(breathing)
        phrase?.let { recordStep(speak, "speak.3gp", it) }
        click(speak, if (phrase == null) R.id.skipSpet else R.id.nextStep)
        return follow(speak)
    }

    /** Lets RequestData's one-second wait pass and its upload come back, until [done]. */
    fun upload(request: RequestData, done: () -> Boolean = { shadowOf(request).peekNextStartedActivity() != null }) {
        idle(1000)
        waitFor(done)
    }

    /** The colour (RGB) of the image that [share] puts into the media store. */
    fun sharedImage(activity: Activity, share: () -> Unit): Int {
        val image = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(MEDIA_IMAGE, image)
        share()
        return ImageIO.read(ByteArrayInputStream(image.toByteArray())).getRGB(10, 10) and 0xFFFFFF
    }

    /** The colours match but for the loss of JPEG. */
    fun assertNear(expected: Int, actual: Int) =
        assertTrue("%06x is not %06x".format(actual, expected), (0..2).all { Math.abs((expected shr it * 8 and 255) - (actual shr it * 8 and 255)) <= 4 })

    fun toResult(rows: List<Int> = listOf(0)): ResultTest {
        val request = toRequestData(rows)
        upload(request)
        return follow(request)
    }
}
