/*
 * Shows a one-button error dialog with the given title and message, padding the message with blank
 * lines and giving the OK button 8-pixel margins once the dialog is shown.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

object GestioneErrori {

    fun dialogErrorMessage(context: Context, title: String?, message: String?) {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(title)
        // A null message is concatenated as the literal text "null".
        dialog.setMessage("\n" + message + "\n\n\n")
        dialog.setPositiveButton(
            "OK"
        ) { _, _ -> }

        // FORMATTAZIONE TASTI
        val alert = dialog.create()
        alert.setOnShowListener {
            val layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            layoutParams.setMargins(8, 8, 8, 8)
            // The button is fetched here because it exists only after the dialog is shown.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = layoutParams
        }
        alert.show()
    }
}
