/*
 * Shows nine symptom rows plus a separate "no symptoms" option, records which rows are picked in
 * the shared companion list, and lets the user continue only once a choice exists. onCreate loads
 * the labels, wires the "no symptoms" handler, inflates one row per label into listSymptoms, then
 * wires the continue button. A row tap flips its flag and highlight, hides the "no symptoms"
 * highlight and rescans all rows to rebuild flagSelect. The continue button opens InternetCheck
 * only while flagSelect is true.
 */
package cough.sbermed.ai

import android.graphics.Color
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout

class Symptoms : AppCompatActivity() {
    /**
     * Row labels; position i here is also child i of listSymptoms and slot i of symptom.
     */
    var array: ArrayList<String> = ArrayList()
    /**
     * True while "no symptoms" is on or at least one row is highlighted; only then does the
     * continue button react.
     */
    var flagSelect: Boolean = false

    companion object{
        /**
         * Lives in the companion object, so one list is shared across instances rather than tied
         * to this activity; onCreate resets it.
         */
        var symptom = ArrayList<Boolean>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_symptoms)

        // Nine slots, one for each string added below; a recreated screen starts with none chosen.
        symptom.clear()
        for (i in 0..8) {
            symptom.add(false)
        }

        array.add(resources.getString(R.string.symptoms2))
        array.add(resources.getString(R.string.symptoms3))
        array.add(resources.getString(R.string.symptoms4))
        array.add(resources.getString(R.string.symptoms5))
        array.add(resources.getString(R.string.symptoms6))
        array.add(resources.getString(R.string.symptoms7))
        array.add(resources.getString(R.string.symptoms8))
        array.add(resources.getString(R.string.symptoms9))
        array.add(resources.getString(R.string.symptoms10))

        findViewById<RoundKornerRelativeLayout>(R.id.notSymptom).setOnClickListener {
            // Tapping "no symptoms" clears every row flag, whether the option is being turned on
            // or off.
            for (i in 0..8) {
                symptom[i] = false
            }

            // This lookup returns the first view with that id in the layout; the handler treats it
            // as this option's highlight, and row taps hide the same view.
            if (findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility == View.VISIBLE) {
                findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility =
                    View.GONE
                findViewById<RoundKornerRelativeLayout>(R.id.selectSymptoms).setBackgroundColor(
                    Color.parseColor(
                        "#CDCDCD"
                    )
                )
                // With the option off and rows untouched, nothing is chosen, so continuing is
                // blocked and the button turns grey.
                flagSelect = false
            } else {
                findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility =
                    View.VISIBLE
                // Turning the option on clears every row's highlight and bold font. This assumes
                // listSymptoms holds exactly array.size rows, in order.
                for (i in 0..array.size - 1) {
                    val elem =
                        findViewById<LinearLayout>(R.id.listSymptoms).getChildAt(i)
                    elem.findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility =
                        View.GONE
                    elem.findViewById<TextView>(R.id.symptomText).setTextColor(Color.BLACK)
                    elem.findViewById<TextView>(R.id.symptomText).typeface = resources.getFont(R.font.sbsansdisplayregular)
                }
                // Declining all symptoms counts as an answer, so the button block is shown and
                // continuing is allowed.
                findViewById<RelativeLayout>(R.id.blockBtn).visibility = View.VISIBLE
                findViewById<RoundKornerRelativeLayout>(R.id.selectSymptoms).setBackgroundColor(
                    Color.parseColor(
                        "#6BEAC7"
                    )
                )
                flagSelect = true
            }
        }

        for (i in 0..array.size - 1) {
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent, so the row root's layout_* attributes are not applied
            // when it is added.
            val grid = inflater.inflate(R.layout.grid_symptom, null, false)
            grid.findViewById<TextView>(R.id.symptomText).text = array[i]

            grid.setOnClickListener {
                // The lambda captures this row's i, so the tap flips the flag at the same index as
                // its label.
                symptom[i] = !symptom[i]
                // Any row tap turns off the "no symptoms" highlight, so the rescan below counts
                // rows only.
                findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility = View.GONE
                // Style follows the row's current highlight, which flips together with symptom[i];
                // first tap: false to true, GONE to VISIBLE, bold text.
                if (grid.findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility == View.VISIBLE) {
                    grid.findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility =
                        View.GONE
                    grid.findViewById<TextView>(R.id.symptomText).typeface = resources.getFont(R.font.sbsansdisplayregular)
                } else {
                    grid.findViewById<RoundKornerRelativeLayout>(R.id.symptomBackground).visibility =
                        View.VISIBLE
                    grid.findViewById<TextView>(R.id.symptomText).typeface = resources.getFont(R.font.sbsansdisplaybold)
                }

                // flagSelect is rebuilt from visible row highlights, not from symptom; the inner i
                // shadows the row index and walks every child.
                flagSelect = false
                for (i in 0..array.size - 1) {
                    var check =
                        findViewById<LinearLayout>(R.id.listSymptoms).getChildAt(i).findViewById<RoundKornerRelativeLayout>(
                            R.id.symptomBackground
                        ).visibility

                    if (check == View.VISIBLE) {
                        flagSelect = true
                    }
                }

                if (flagSelect) {
                    findViewById<RelativeLayout>(R.id.blockBtn).visibility = View.VISIBLE
                    findViewById<RoundKornerRelativeLayout>(R.id.selectSymptoms).setBackgroundColor(
                        Color.parseColor(
                            "#6BEAC7"
                        )
                    )
                } else {
                    // With no row highlighted the button gets the same green at 0x33 alpha;
                    // blockBtn keeps its current visibility.
                    findViewById<RoundKornerRelativeLayout>(R.id.selectSymptoms).setBackgroundColor(
                        Color.parseColor(
                            "#336BEAC7"
                        )
                    )
                }
            }
            // Rows are appended in loop order, so child index matches i for the lookups above.
            findViewById<LinearLayout>(R.id.listSymptoms).addView(grid)
        }

        findViewById<RoundKornerRelativeLayout>(R.id.selectSymptoms).setOnClickListener {
            // Taps are ignored while nothing is chosen.
            if (flagSelect) {
                startActivity(Intent(this, InternetCheck::class.java))
            }
        }

    }

    /**
     * The empty override swallows the system Back action, so Back does not close this screen.
     */
    override fun onBackPressed() {

    }

}
