/*
 * Checks the upload that RequestData sends to AnalysisServer, how the server's answer picks what
 * RequestData shows, and what the ResultTest screen shows, shares and sends. Each test drives the
 * app from the launcher through AppTest's helpers, which choose symptom rows and write recordings
 * before RequestData starts. The tests then compare the form fields and answers recorded by the
 * server with what the app shows. The server scores an upload at 0.10 for each true symptom, plus
 * 0.05 when a phrase is sent, so the chosen rows decide which status a test reaches.
 */
package cough.sbermed.ai

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.TextView
import cough.sbermed.ai.Utils.retrofit.NetModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

/** The rules of the upload, its answers, and the result screen. */
class AnalysisRulesTest : AppTest() {

    @Test
    fun theUploadCarriesTheSymptomsAndOnlyTheRecordingsMade() {
        // Rows 0 and 8 select the first and last symptoms, a breathing recording is made, and the
        // phrase step is skipped.
        upload(toRequestData(rows = listOf(0, 8), breathe = "breath"))
        val form = server.uploads.single()
        val symptoms = JSONObject(form["symptoms"]!!)
        // The symptoms object carries all nine keys in this order, each true or false, not only
        // the chosen ones.
        assertEquals(listOf("temp", "siip", "kash", "slab", "diar", "yazk", "vkza", "diih", "gorl"), symptoms.keys().asSequence().toList())
        assertEquals(listOf("temp", "gorl"), symptoms.keys().asSequence().filter { symptoms.getBoolean(it) }.toList())
        // There is no phrase field, because a skipped step sends no part at all.
        assertEquals(setOf("platform", "device_id", "symptoms", "cough", "breathe"), form.keys)
        assertEquals("breath", form["breathe"])
        // After the upload, none of the three recording files is left in Downloads.
        assertTrue(listOf("cough.3gp", "breathe.3gp", "speak.3gp").none { File(downloads(), it).exists() })
    }

    @Test
    fun anUndefinedAnswerInsideTheBandSaysSo() {
        // Four symptoms give 0.40 and the phrase adds 0.05, so the chance is exactly 0.45. That is
        // not below 0.45 and not above 0.50, so the server answers "udef" inside the band.
        val request = toRequestData(rows = listOf(0, 1, 2, 3), phrase = "one two three")
        // A "udef" answer starts no next activity, so the wait ends on the visible undefinedResult
        // block instead of on the default started-activity check.
        upload(request) { visible(request, R.id.undefinedResult) }
        assertEquals(setOf("platform", "device_id", "symptoms", "cough", "phrase"), server.uploads.single().keys)
        assertFalse(visible(request, R.id.poorQuality))
        click(request, R.id.againSecond)
        assertTrue(request.isFinishing)
    }

    @Test
    fun anUndefinedAnswerOutsideTheBandAsksForBetterRecordings() {
        // An empty cough file makes the server answer "udef" with chance 0.0, which lies below the
        // band.
        val request = toRequestData(cough = "")
        upload(request) { visible(request, R.id.poorQuality) }
        assertFalse(visible(request, R.id.undefinedResult))
        click(request, R.id.again)
        assertTrue(request.isFinishing)
    }

    @Test
    fun anUnreadableAnswerShowsTheServerError() {
        val request = toRequestData()
        // No handler is registered under this path, so the upload gets a 404 instead of the JSON
        // answer.
        NetModule.serverUrl = server.url + "missing/"
        upload(request) { visible(request, R.id.apiError) }
        click(request, R.id.againThird)
        assertTrue(request.isFinishing)
    }

    @Test
    fun offlineTheUploadWaitsForRetry() {
        val request = toRequestData()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // The network is dropped before idle(1000) lets RequestData's one-second wait end, so the
        // upload is never sent.
        shadowOf(manager).setActiveNetworkInfo(null)
        idle(1000)
        assertTrue(visible(request, R.id.internetBlock) && visible(request, R.id.againConnect))
        assertTrue(server.uploads.isEmpty())
        // The saved network info is restored before the retry, so the next check finds a
        // connection.
        shadowOf(manager).setActiveNetworkInfo(network)
        click(request, R.id.againConnect)
        upload(request)
        assertFalse(visible(request, R.id.internetBlock))
        follow<ResultTest>(request)
    }

    @Test
    fun leavingDuringTheUploadOpensNoResult() {
        val request = toRequestData()
        // The one-second wait passes, so the upload is already in flight when the activity is
        // destroyed.
        idle(1000)
        controller.destroy()
        waitFor { server.uploads.isNotEmpty() }
        // The sleep gives the response time to arrive, and idle() then runs whatever it posted to
        // the main looper.
        Thread.sleep(200)
        idle()
        assertEquals(null, shadowOf(request).nextStartedActivity)
    }

    @Test
    fun aHighResultLooksWorriedAndSharesItsImage() {
        // Six symptoms give 0.60, which is above 0.50, so the status is "high".
        val result = toResult(rows = listOf(0, 1, 2, 3, 4, 5))
        assertEquals(0xFFFFCC00.toInt(), (result.findViewById<android.view.View>(R.id.titleBack).background as ColorDrawable).color)
        assertEquals(R.drawable.sad_smile, shadowOf(result.findViewById<ImageView>(R.id.smileIcon).drawable).createdFromResId)
        assertEquals(result.getString(R.string.resultHight), result.findViewById<TextView>(R.id.textResult).text.toString())
        click(result, R.id.help)
        // The image shared from the form's share2 button is sampled at one pixel and compared with
        // a small per-channel tolerance.
        assertNear(0xE0A800, sharedImage(result) { click(result, R.id.share2) })
    }

    @Test
    fun aRussianRegionSharesTheRussianImage() {
        val result = toResult()
        val locale = Locale.getDefault()
        // Locale.setDefault changes the whole JVM, so the finally block restores the old locale
        // for the tests that follow.
        Locale.setDefault(Locale("ru", "RU"))
        try {
            assertNear(0x1E6FB8, sharedImage(result) { click(result, R.id.share) })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aFailedSendLeavesTheForm() {
        val result = toResult()
        click(result, R.id.help)
        click(result, R.id.covidUncheck)
        // Stopping the server makes the send fail, and the test then waits until the app logs
        // under the "Error request" tag.
        server.stop()
        click(result, R.id.sendResult)
        waitFor { ShadowLog.getLogsForTag("Error request").isNotEmpty() }
        assertTrue(visible(result, R.id.blockSend) && visible(result, R.id.sendResult))
        assertFalse(visible(result, R.id.spasibo))
    }
}
