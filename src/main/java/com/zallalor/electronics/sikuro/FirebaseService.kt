/*
 * Keeps the device's messaging token in the signed-in user's Firestore users document and shows
 * help requests read from that user's storage document. The companion object shares auth and
 * firestore, which must be assigned before writeToken or checkNotification run; only checkToken
 * tests whether auth is set. Incoming messages just raise notificaTrovata, and new tokens go to
 * checkToken. checkNotification reads the stored request and passes a title, text and map link to
 * showMessage.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseService : FirebaseMessagingService() {

    companion object
    {
        lateinit var auth: FirebaseAuth                                         // AUTENTICAZIONE UTENTE
        // Reading either before it is assigned throws, so callers must initialise both early.
        lateinit var firestore: FirebaseFirestore
        // Set to true by onMessageReceived; this class never resets it.
        var notificaTrovata: Boolean = false

        // Fetches the current instance ID token asynchronously and, on success with a signed-in
        // user, writes it to users/<uid>.token. It also refreshes MainActivity.firebaseUser from
        // auth as a side effect.
        fun writeToken() {

            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                val token = task.result?.token
                if (token != null) {
                    MainActivity.firebaseUser = auth.currentUser
                    val user = MainActivity.firebaseUser
                    if (user != null) {
                        try {
                            firestore.collection("users").document(user.uid)
                                .update("token", token)
                                .addOnFailureListener {
                                    // A failed update is retried once after 1000 ms on the main
                                    // thread; a failure of that retry is not handled.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        firestore.collection("users").document(user.uid)
                                            .update("token", token)},
                                        1000)
                                }
                        } catch (_: Exception) { }
                    }
                }
            })
        }

        // Can run from onNewToken before auth is assigned; the isInitialized check then skips the
        // write, as does a missing user.
        fun checkToken(token: String) {
            if (::auth.isInitialized) {
                val user = auth.currentUser
                if (user != null) {
                    firestore.collection("users").document(user.uid)
                        .update("token", token)
                }
            }
        }

        // Shows the request when visualizzato is the string "false", or always when
        // visualizzaSempre is true; only the first case marks it "true", so an unseen request
        // shows once. Every field must be a String: a missing or differently typed field fails its
        // cast, and the catch drops the request silently.
        fun checkNotification(context: Context, visualizzaSempre: Boolean = false) {

            MainActivity.firebaseUser = auth.currentUser
            val user = MainActivity.firebaseUser
            if (user != null) {

                val docRef = firestore.collection("storage").document(user.uid)
                docRef.get().addOnSuccessListener { documentSnapshot ->
                    try {
                        val visualizzato = documentSnapshot.get("visualizzato") as String
                        if (visualizzato == "false" || visualizzaSempre) {
                            val ora = documentSnapshot.get("ora") as String
                            val descrizione = documentSnapshot.get("messaggio") as String
                            val posizione = documentSnapshot.get("luogo") as String

                            if (!visualizzaSempre) {
                                firestore.collection("storage").document(MainActivity.firebaseUser!!.uid)
                                    .update("visualizzato", "true")
                            }

                            val titolo = context.getString(R.string.richiesta_aiuto)
                            val mess = "$ora\n\n$descrizione"
                            val url = "https://maps.google.com/?q=$posizione"

                            showMessage(context, titolo, mess, url)
                        }
                    } catch (_: Exception) {
                        // DO NOTHING
                    }
                }
            }
        }

        // Cancel only closes the dialog; the map button opens url only if some activity can handle
        // it, otherwise nothing happens.
        private fun showMessage(contesto: Context, titolo: String, mess: String, url: String) {

            val dialog = AlertDialog.Builder(contesto)
            dialog.setTitle(titolo)
            dialog.setMessage("\n" + mess + "\n\n\n")
            dialog.setNegativeButton(android.R.string.cancel) { _, _ -> }
            dialog.setPositiveButton(contesto.getString(R.string.apri_mappa)) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (intent.resolveActivity(contesto.packageManager) != null) {
                    contesto.startActivity(intent)
                }
            }
            // FORMATTAZIONE BOTTONI
            val alert = dialog.create()
            // Buttons are fetched in the show listener, once the dialog has built them; one params
            // object with 8-pixel margins is shared by both buttons.
            alert.setOnShowListener {
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(8, 8, 8, 8)
                alert.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = layoutParams
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams = layoutParams
            }
            alert.show()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Only records that a message arrived; its payload is not read.
        notificaTrovata = true
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        checkToken(token)
    }
}
