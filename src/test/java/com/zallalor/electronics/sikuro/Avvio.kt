package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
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

    fun clic(activity: MainActivity, id: Int) = clic(activity.window.decorView, id)

    fun clic(vista: View, id: Int) {
        vista.findViewById<View>(id).performClick()
        idle()
    }

    fun riga(activity: MainActivity, lista: Int, posizione: Int): View =
        activity.findViewById<RecyclerView>(lista).findViewHolderForAdapterPosition(posizione)!!.itemView

    /** Opens the info button's menu and taps one of its entries. */
    fun menu(activity: MainActivity, voce: Int) {
        clic(activity, R.id.info_fab)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(voce, 0)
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

    fun testoDialogo(): String = titoloDialogo() + "|" + messaggio()

    fun titoloDialogo(): String = shadowOf(dialogo()!!).title.toString()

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

    /** Waits, in real time, for the app's background threads (a list they are still filling may throw). */
    fun aspetta(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10000
        while (!runCatching(condizione).getOrDefault(false) && System.currentTimeMillis() < fine) Thread.sleep(20)
        idle()
    }

    /** Devices paired and saved by an earlier run of the app. */
    fun salva(vararg sikuro: SikuroCollegato) {
        Realm.init(RuntimeEnvironment.getApplication())
        Liste.lista_sikuro_collegati.addAll(sikuro)
        Liste.salvaVettore(Realm.getDefaultInstance())
        Liste.lista_sikuro_collegati.clear()
    }

    fun scanner(): BluetoothLeScanner {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter.bluetoothLeScanner
    }

    /** An iBeacon advertisement as a Sikuro sends it: the UUID of Costanti's filter, then major and minor. */
    fun beacon(major: Int, minor: Int, uuid: ByteArray = Costanti.manufacturerData.copyOfRange(2, 18)): ByteArray =
        byteArrayOf(2, 1, 6, 26, -1, 0x4C, 0, 2, 21) + uuid +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), -59)

    /** The Bluetooth stack's part: the advertisement goes to each running scan whose filters match it. */
    fun avvista(record: ByteArray) {
        val scanRecord = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, record) as ScanRecord
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val risultato = ScanResult(device, scanRecord, -60, 0)
        for (scan in shadowOf(scanner()).activeScans) {
            if (scan.scanFilters().any { it.matches(risultato) })
                scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, risultato)
        }
        idle()
    }

    /** The Bluetooth stack's part when the running scan fails: it drops the scan and tells its callback, returned. */
    fun scansioneFallita(codice: Int): ScanCallback {
        val scan = shadowOf(scanner()).activeScans.single().scanCallback()!!
        scanner().stopScan(scan)
        scan.onScanFailed(codice)
        return scan
    }
}
