/*
 * Closes the given dialog when the view it is attached to is clicked.
 */
package cough.sbermed.ai

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss();
    }
}
