/*
 * Walks an Android activity through a list of runtime permissions one at a time, asking for each
 * missing one and reporting the outcome to a listener. On API 23 and later, controllaPermessi
 * starts permessiCheck at the first entry, and already granted entries are skipped. A missing
 * entry triggers a system request whose request code encodes its list index. The activity must
 * pass its permission result to gestioneResult, which resumes the chain at the next index or shows
 * a denial dialog. When the index runs past the list end, onPermessiAccepted fires.
 */
package com.zallalor.electronics.permessi_core

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class GestionePermessi(
    private val activity: Activity,
    private val listaPermessi: List<String>,
    private val listener: PermessiListener
) {

    /**
     * Both callbacks have empty default bodies, so implementers override only the ones they need.
     */
    interface PermessiListener {
        fun onPermessiAccepted() {}
        fun onPermessoDenied(permesso: String) {}
    }

    // Request codes start from this value; each permission uses valoreIniziale + its index
    private val valoreIniziale = 33

    fun controllaPermessi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permessiCheck(valoreIniziale)
        } else {
            // On the legacy path nothing is requested and onPermessiAccepted is never called; each
            // missing permission gets its own denial dialog.
            listaPermessi.forEach {
                permessiLegacy(it)
            }
        }
    }

    private fun permessiLegacy(tipo: String) {
        if (activity.checkCallingOrSelfPermission(tipo) != PackageManager.PERMISSION_GRANTED) {
            dialogPermissionDenied(tipo)
        }
    }

    /**
     * numero is a request code, not an index: with valoreIniziale 33, code 35 selects
     * listaPermessi[2]. An empty list calls onPermessiAccepted at once.
     */
    private fun permessiCheck(numero: Int) {
        try {
            // Blocks the calling thread for 100 ms on every step, including each recursive step
            // over a granted permission.
            Thread.sleep(100)
        } catch (e: Exception) {
        }

        val pos = numero - valoreIniziale
        // Any index outside the list, including one past the last entry, gives null, which the
        // code below treats as every permission being granted.
        val permesso = if (pos in listaPermessi.indices) listaPermessi[pos] else null

        if (permesso != null) {
            if (ContextCompat.checkSelfPermission(activity.applicationContext, permesso)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The rationale dialog comes first only when the system reports that it should be
                // shown. Pressing Cancel reports the denial and ends the chain.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permesso)) {
                    permissionDialog(permesso, {
                        try {
                            // The same numero goes out as the request code so gestioneResult can
                            // map the answer back to this entry.
                            ActivityCompat.requestPermissions(activity, arrayOf(permesso), numero)
                        } catch (e: Exception) {
                        }
                    }) {
                        listener.onPermessoDenied(permesso)
                    }
                } else {
                    try {
                        ActivityCompat.requestPermissions(activity, arrayOf(permesso), numero)
                    } catch (e: Exception) {
                    }
                }
            } else {
                // Already granted, so recurse directly to the next index without asking.
                permessiCheck(numero + 1)
            }
        } else {
            listener.onPermessiAccepted()
        }
    }

    private fun permissionDialog(
        tipo: String,
        callbackOK: () -> Unit,
        callbackCANCEL: () -> Unit
    ) {
        val builder =
            AlertDialog.Builder(activity)

        builder.setTitle(activity.applicationContext.getString(R.string.richiesta_permesso))
        builder.setMessage("${activity.applicationContext.getString(R.string.permesso_1)}${tipo}${activity.applicationContext.getString(R.string.permesso_2)}")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                callbackOK()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                callbackCANCEL()
            }
        // Create the AlertDialog
        val dialog: AlertDialog = builder.create()

        // Dialog buttons are only available once the dialog is shown, so their tint is applied in
        // the show listener.
        dialog.setOnShowListener {

            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            btnNeg.setTextColor(
                ContextCompat.getColor(
                    activity.applicationContext,
                    R.color.colorAccent
                )
            )
            btnPos.setTextColor(
                ContextCompat.getColor(
                    activity.applicationContext,
                    R.color.colorAccent
                )
            )
        }
        try {
            dialog.show()
        } catch (e: Exception) {
            // If the dialog cannot be shown, proceed directly with the request
            callbackOK()
        }
    }

    /**
     * Pressing OK reports the denial, and no later permission in the list is checked after that.
     */
    private fun dialogPermissionDenied(tipo: String) {
        val builder =
            AlertDialog.Builder(activity)

        builder.setTitle(activity.applicationContext.getString(R.string.attenzione))
        builder.setMessage("${activity.applicationContext.getString(R.string.not_permesso_1)}${tipo}${activity.applicationContext.getString(R.string.not_permesso_2)}")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener.onPermessoDenied(tipo)
            }
        // Create the AlertDialog
        val dialog: AlertDialog = builder.create()

        dialog.setOnShowListener {

            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            btnNeg.setTextColor(
                ContextCompat.getColor(
                    activity.applicationContext,
                    R.color.colorAccent
                )
            )
            btnPos.setTextColor(
                ContextCompat.getColor(
                    activity.applicationContext,
                    R.color.colorAccent
                )
            )
        }
        try {
            dialog.show()
        } catch (e: Exception) {
            // If the dialog cannot be shown, report the denial directly
            listener.onPermessoDenied(tipo)
        }
    }

    /**
     * Codes whose index falls outside the list are ignored. Only the first grant result is read
     * because each request carries one permission. Example: if code 34 is granted,
     * permessiCheck(35) is called.
     */
    fun gestioneResult(requestCode: Int, grantResults: IntArray) {
        val pos = requestCode - valoreIniziale
        val permesso = if (pos in listaPermessi.indices) listaPermessi[pos] else null

        if (permesso != null) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permessiCheck(requestCode + 1)
            } else {
                dialogPermissionDenied(permesso)
            }
        }
    }
}
