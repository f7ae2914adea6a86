/*
 * Holds the user on a waiting screen and checks network access after a 2-second delay. If there is
 * access it moves on to StepRecordCough; if not, it shows an error with a retry button. The retry
 * button hides the error and starts an identical delayed check, so both paths end in the same two
 * outcomes. The activity finishes itself on success, so it does not stay on the back stack.
 */
package cough.sbermed.ai

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout

class InternetCheck : AppCompatActivity() {
    /**
     * Holds the activity so that code inside the anonymous timer and listener objects can pass it
     * as a Context, where a bare this would mean the inner object.
     */
    var context: InternetCheck = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internet_check)
        // Ticks do nothing, so the connection is checked once, when the 2000 ms run out; a screen
        // destroyed meanwhile (rotated, say) leaves that to its new instance.
        object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // The timer is not tied to the activity's lifecycle, so without this check
                // onFinish could touch the views of a screen that is already gone.
                if (isDestroyed) return
                if (isOnline(context)) {
                    startActivity(Intent(context, StepRecordCough::class.java))
                    finish()
                }
                else {
                    findViewById<ImageView>(R.id.internetError).visibility = View.VISIBLE
                    findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textInternet).text = resources.getString(R.string.internetError)
                }
            }
        }.start()

        // Retry: hide the error state and check the connection again after the same delay
        findViewById<RoundKornerRelativeLayout>(R.id.againConnect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hiding the button while a check runs keeps a second tap from starting another
                // timer.
                findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility = View.GONE
                findViewById<ImageView>(R.id.internetError).visibility = View.GONE
                findViewById<TextView>(R.id.textInternet).text = resources.getString(R.string.internetCheck)
                object : CountDownTimer(2000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        if (isDestroyed) return
                        if (isOnline(context)) {
                            startActivity(Intent(context, StepRecordCough::class.java))
                            finish()
                        }
                        else {
                            findViewById<ImageView>(R.id.internetError).visibility = View.VISIBLE
                            findViewById<RoundKornerRelativeLayout>(R.id.againConnect).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textInternet).text = resources.getString(R.string.internetError)
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Counts the active network as online when it is connected or still connecting; with no active
     * network (airplane mode, say) netInfo is null, so the result is false.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    /**
     * With an empty body the back button does nothing, so only a successful check leaves this
     * screen.
     */
    override fun onBackPressed() {}
}
