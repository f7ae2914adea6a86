/*
 * Shows the outcome screen of a screening: the "covid_status" extra picks one of two looks
 * (background colour, icon, result text), and the "device_id" extra is appended to an id label. A
 * help button swaps the result block for a form, where two toggles set fCovid. The send button
 * posts a CovidData built from the "uuid" extra and fCovid through api and doRequest; success
 * hides the form and shows a thank-you label, and failure goes to onErrorRequest. Two share
 * buttons each pick one of four bundled images by status and device country, insert it into the
 * device image store, and open a share chooser.
 */
package cough.sbermed.ai

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout

import cough.sbermed.ai.Utils.RespiratoryActivity

import cough.sbermed.ai.Utils.retrofit.models.CovidData

import java.io.ByteArrayOutputStream
import java.util.Locale

class ResultTest : RespiratoryActivity(){

    /**
     * Answer from the form. It is written only by the covidCheck and covidUncheck taps and read
     * when sending, so if the user taps neither, false is sent.
     */
    var fCovid: Boolean = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_test)

        // Read once here and captured by the share handlers below, so the shared image always
        // matches the status chosen on this screen.
        val covidStatus = intent.getStringExtra("covid_status")

        // Substring test with `!!`: a missing extra throws here and the screen never appears. Any
        // value containing "low" takes the first branch; a value such as "high" falls to the else
        // branch.
        if(covidStatus!!.contains("low")) {
            findViewById<View>(R.id.titleBack).setBackgroundColor(Color.parseColor("#6BEAC7"))
            findViewById<ImageView>(R.id.smileIcon).setImageResource(R.drawable.happy_smile)

            val view = findViewById<TextView>(R.id.textResult)
            view.text = resources.getString(R.string.resultLow)

            val idText = findViewById<TextView>(R.id.id)
            // Kotlin string concatenation renders a missing device_id as the text "null" after the
            // label.
            idText.text = resources.getString(R.string.yourId) + intent.getStringExtra("device_id")
        }else{
            findViewById<View>(R.id.titleBack).setBackgroundColor(Color.parseColor("#FFCC00"))
            findViewById<ImageView>(R.id.smileIcon).setImageResource(R.drawable.sad_smile)

            val view = findViewById<TextView>(R.id.textResult)
            view.text = resources.getString(R.string.resultHight)

            val idText = findViewById<TextView>(R.id.id)
            idText.text = resources.getString(R.string.yourId) + intent.getStringExtra("device_id")
        }

        // Closes only this screen; the previous activity in the back stack shows again.
        findViewById<RoundKornerRelativeLayout>(R.id.againStart).setOnClickListener {
            finish()
        }

        // One-way switch from result view to send form: result block and first button row are
        // hidden, form and second button row are shown. No handler here switches back.
        findViewById<RoundKornerRelativeLayout>(R.id.help).setOnClickListener {
            findViewById<LinearLayout>(R.id.blockResult).visibility = View.GONE
            findViewById<LinearLayout>(R.id.blockSend).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.viewBtn).visibility = View.GONE
            findViewById<LinearLayout>(R.id.viewBtn2).visibility = View.VISIBLE
        }

        // covidCheck and covidUncheck act as a radio pair: each sets fCovid and repaints both
        // icons, so exactly one shows the active drawable after any tap.
        findViewById<LinearLayout>(R.id.covidCheck).setOnClickListener {
            fCovid = true
            findViewById<ImageView>(R.id.covidCheckbox).setImageResource(R.drawable.terms_agree_active)
            findViewById<ImageView>(R.id.covidUncheckbox).setImageResource(R.drawable.terms_agree_not_active)
        }

        findViewById<LinearLayout>(R.id.covidUncheck).setOnClickListener {
            fCovid = false
            findViewById<ImageView>(R.id.covidCheckbox).setImageResource(R.drawable.terms_agree_not_active)
            findViewById<ImageView>(R.id.covidUncheckbox).setImageResource(R.drawable.terms_agree_active)
        }

        findViewById<RoundKornerRelativeLayout>(R.id.sendResult).setOnClickListener {
            // Read at tap time rather than in onCreate, so a missing "uuid" extra throws only when
            // the user presses send.
            val uuid = intent.getStringExtra("uuid")!!
            val data = CovidData(uuid, fCovid)
            // The object returned by subscribe is passed to doRequest. The first lambda handles
            // success and the second handles the error.
            doRequest(
                api.postCovidResult(data)
                    .subscribe(
                        {
                            // Hiding both the form and the send button leaves no control on this
                            // screen for sending a second time.
                            findViewById<LinearLayout>(R.id.blockSend).visibility = View.GONE
                            findViewById<RoundKornerRelativeLayout>(R.id.sendResult).visibility = View.GONE
                            findViewById<TextView>(R.id.spasibo).visibility = View.VISIBLE
                        },
                        {
                            // The throwable's message may be null and is passed on as it is.
                            onErrorRequest(it.message)
                        }
                    ))
        }

        // Takes the region code from the default Locale, not the language. A device with Russian
        // language set under a non-Russian region therefore gets the non-ru image.
        findViewById<RoundKornerRelativeLayout>(R.id.share).setOnClickListener {
            val currentLocale = Locale.getDefault().country
            // Same "low" substring rule as the display branch above. Combined with the locale
            // test, it gives four cases: low_result_ru, low_result, hight_result_ru, hight_result.
            if(covidStatus.contains("low")){
                // Russian-locale users get the localized result image
                if(currentLocale.contains("ru") || currentLocale.contains("RU")) {
                    // Decodes the bundled drawable into a full Bitmap on each tap.
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.low_result_ru)
                    // ACTION_SEND with an image MIME type lets the chooser list apps that accept a
                    // single shared image.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    // insertImage writes the bitmap into the shared image store with the given
                    // title and no description, and returns its URI as a string. Uri.parse turns
                    // that string into the stream extra. Every tap adds a new entry to the store.
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    // The chooser shows the app picker on each share instead of using a default
                    // app.
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }else{
                    // Non-ru branch of the low case. It differs from the branch above only in the
                    // drawable.
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.low_result)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }
            }else {
                // High case. The locale test mirrors the low case, so the country rule is the same
                // in both.
                if(currentLocale.contains("ru") || currentLocale.contains("RU")) {
                    // High-result image in the ru variant. The share steps that follow are the
                    // same as in the low branches.
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.hight_result_ru)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }else{
                    // High-result image for every other country.
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.hight_result)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }
            }
        }

        // Second share button with the same four-way choice and share steps as the first. Any
        // change to image choice or sharing must be made in both handlers to keep them consistent.
        findViewById<RoundKornerRelativeLayout>(R.id.share2).setOnClickListener {
            val currentLocale = Locale.getDefault().country
            // Uses the same captured covidStatus as the first share button, so both buttons share
            // the same image for a given screen.
            if(covidStatus.contains("low")){
                // Russian-locale users get the localized result image
                if(currentLocale.contains("ru") || currentLocale.contains("RU")) {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.low_result_ru)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }else{
                    // Non-ru low image, as in the first handler.
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.low_result)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }
            }else {
                // High branch, ru region test as in the first handler.
                if(currentLocale.contains("ru") || currentLocale.contains("RU")) {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.hight_result_ru)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }else{
                    // Last case: high status on a device whose region code contains neither "ru"
                    // nor "RU".
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.hight_result)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/PNG"
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                this.contentResolver,
                                bitmap,
                                "Поделиться результатом",
                                null
                            )
                        )
                    )
                    // Shows the picker; no result from the chosen app is read back.
                    startActivity(Intent.createChooser(shareIntent, "Поделиться результатом"))
                }
            }
        }
    }
}
