/*
 * Keeps the user on a screen until the audio-recording and then the external-storage permissions
 * are granted, with a button that opens this app's page in system settings. Every onResume,
 * including the return from settings, reruns the audio check, which chains into the storage check;
 * that check finishes the activity once both permissions are granted. Back presses are ignored
 * meanwhile.
 */
package cough.sbermed.ai

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout

class PersmissionMicro : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_persmission_micro)

        findViewById<RoundKornerRelativeLayout>(R.id.goToSettings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The package: URI built from this app's package name makes the settings screen
                // open on this app's details, where its permissions can be switched on.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        checkPermissionRecordAudio(this)
    }

    /**
     * Returns false when audio recording is denied; otherwise the storage check runs and may close
     * the screen before true is returned.
     */
    fun checkPermissionRecordAudio(context: Context):Boolean {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            val result = ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO)
            if(result!= PackageManager.PERMISSION_GRANTED) {
                return false
            }
            else{
                checkPermissionWRITE_EXTERNAL_STORAGE(this)
            }
        }

        return true
    }

    // Closes the screen once storage access is granted as well
    fun checkPermissionWRITE_EXTERNAL_STORAGE(context:Context):Boolean {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            val result = ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if(result!= PackageManager.PERMISSION_GRANTED) {
                return false
            }
            else{
                finish()
            }
        }

        return true
    }

    override fun onBackPressed() {}
}
