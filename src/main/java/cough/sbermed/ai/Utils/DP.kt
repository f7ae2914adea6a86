/*
 * Converts dp to pixels by system display density, truncating: 10 dp at 2.75 gives 27.
 */
package cough.sbermed.ai.Utils

import android.content.res.Resources

import kotlin.jvm.JvmStatic

class DP {
    companion object {
        @JvmStatic
        fun dpToPx(dp: Int): Int {
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }
    }
}
