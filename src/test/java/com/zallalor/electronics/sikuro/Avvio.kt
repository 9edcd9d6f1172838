package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.UUID

/**
 * The host's part for the tests and the launcher: starts MainActivity under Robolectric, answers
 * its permission requests as a user would, and runs the main looper.
 */
object Avvio {

    /** Clears what one run of the app leaves in the process, as a new process would start. */
    fun nuovoProcesso(esci: Boolean = true) {
        Liste.lista_sikuro_collegati.clear()
        Liste.lista_sikuro_trovati.clear()
        Liste.lista_contatti_trovati.clear()
        MainActivity.inizializzato = false
        MainActivity.firebaseUser = null
        FirebaseService.notificaTrovata = false
        if (esci) FirebaseAuth.getInstance().signOut()
    }

    class Account(val email: String, val uid: String)

    /** An account made through the sign-in service, left signed in; its verification mail followed or not. */
    fun account(verificato: Boolean): Account {
        val email = "utente" + UUID.randomUUID().toString().take(8) + "@esempio.it"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "password1")
        val user = FirebaseAuth.getInstance().currentUser!!
        if (verificato) user.sendEmailVerification()
        idle()
        return Account(email, user.uid)
    }

    fun documento(collezione: String, id: String): DocumentSnapshot =
        FirebaseFirestore.getInstance().collection(collezione).document(id).get().result

    fun clic(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun scrivi(activity: MainActivity, id: Int, testo: String) = activity.findViewById<TextView>(id).setText(testo)

    /** Fills the fields of the latest dialog's own view, in order, and taps OK. */
    fun compila(vararg testi: String) {
        val vista = shadowOf(dialogo()!!).view
        val campi = if (vista is ViewGroup) (0 until vista.childCount).map { vista.getChildAt(it) } else listOf(vista)
        testi.forEachIndexed { i, testo -> (campi[i] as TextView).text = testo }
        tasto()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts MainActivity, allows each permission it asks for and waits for the splash screen. */
    fun avvia(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        rispondi(controller.get(), true)
        idle(2500)
        return controller
    }

    /** Answers the permission requests one by one, until the app asks for no more or one is refused. */
    fun rispondi(activity: MainActivity, concedi: Boolean) {
        var ultima = -1
        while (true) {
            val richiesta = shadowOf(activity).lastRequestedPermission ?: return
            if (richiesta.requestCode == ultima) return
            ultima = richiesta.requestCode
            if (concedi) shadowOf(activity.application).grantPermissions(*richiesta.requestedPermissions)
            val esito = if (concedi) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
                IntArray(richiesta.requestedPermissions.size) { esito })
            if (!concedi) return
        }
    }

    fun dialogo(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun testoDialogo(): String = shadowOf(dialogo()!!).title.toString() + "|" + messaggio()

    fun messaggio(): String = shadowOf(dialogo()!!).message.toString()

    /** Taps a button of the latest dialog. */
    fun tasto(quale: Int = AlertDialog.BUTTON_POSITIVE) {
        dialogo()!!.getButton(quale).performClick()
        idle()
    }

    fun titolo(activity: MainActivity): String =
        activity.findViewById<TextView>(R.id.titolo_activity_textView).text.toString()

    /** The texts of the visible views of the screen, in layout order. */
    fun testi(view: View, testi: MutableList<String> = ArrayList()): List<String> {
        if (view.visibility != View.VISIBLE) return testi
        if (view is TextView && view.text.isNotEmpty()) testi.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) testi(view.getChildAt(i), testi)
        return testi
    }
}
