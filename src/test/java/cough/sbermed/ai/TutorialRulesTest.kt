/*
 * Checks Tutorial's locale-dependent licence text and the update sheet it shows when the server
 * offers a version other than 1.0.
 */
package cough.sbermed.ai

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class TutorialRulesTest : AppTest() {

    @Test
    @Config(qualifiers = "ru-rRU")
    fun aRussianRegionGetsTheRussianLicence() {
        // The ru-rRU qualifier selects the Russian resources, so the licence appears in Russian.
        val tutorial = launch()
        assertTrue(tutorial.findViewById<TextView>(R.id.privacy).text.contains("Лицензионное соглашение"))
    }

    @Test
    fun theInstalledVersionShowsNoSheet() {
        // The server's default version, 1.0, brings no sheet even after a second of running.
        launch()
        runFor(1000)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withoutAStoreAppTheStoreWebPageOpens() {
        serveVersion("2.0")
        // With checkActivities on, an intent that no activity resolves cannot start. Only the web
        // page has a resolver here, so OK falls back to it.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=cough.sbermed.ai"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val (tutorial, sheet) = launchToSheet()
        sheet.findViewById<View>(R.id.btnOK).performClick()
        assertEquals(web.data, shadowOf(tutorial).nextStartedActivity.data)
    }

    @Test
    fun laterClosesTheSheet() {
        serveVersion("1.1")
        val (tutorial, sheet) = launchToSheet()
        // btnNO dismisses the sheet and starts no activity.
        sheet.findViewById<View>(R.id.btnNO).performClick()
        assertFalse(sheet.isShowing)
        assertNull(shadowOf(tutorial).nextStartedActivity)
    }
}
