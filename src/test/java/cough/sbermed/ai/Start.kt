package cough.sbermed.ai

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The app's start in its host, Robolectric (see the README): the stand-in server runs, the app's
 * server setting points at it, the launcher activity starts and the main looper runs; then the
 * screen's visible texts are printed, top to bottom. The ordinary test run leaves it out.
 */
class Start : AppTest() {

    @Test
    fun start() {
        val activity = launch()
        runFor(1000)
        println("== ${activity.javaClass.simpleName} ==")
        texts(activity.window.decorView).sortedBy { it.first }.forEach { println(it.second) }
    }

    private fun texts(view: View): List<Pair<Int, String>> = when {
        !view.isShown -> emptyList()
        view is TextView && view.text.isNotBlank() -> {
            val box = Rect()
            view.getGlobalVisibleRect(box)
            listOf(box.top to view.text.toString())
        }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
