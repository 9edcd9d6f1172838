/*
 * Robolectric tests that drive the app's activity through the paired-device home list, the
 * Bluetooth scan for new devices, a device's page with its contacts, the phone's contact book, a
 * contact's details, and saving across launches. Each test starts from prima, then seeds devices
 * with Avvio.salva and launches with Avvio.avvia. It clicks buttons inside RecyclerView rows found
 * with Avvio.riga and fills dialogs with Avvio.compila. It checks the result both in the views and
 * in the shared lists held by Liste. Row positions shift as devices and contacts are added,
 * because every list ends with an add card.
 */
package com.zallalor.electronics.sikuro

import android.bluetooth.le.ScanCallback
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispositiviTest {

    /**
     * Used to resolve string resources, so assertions compare against the same localized text the
     * views show.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The phone's contacts: Anna (no e-mail), bruno (two e-mails), Carla (no number, left out). */
    class RubricaTelefono : ContentProvider() {
        override fun onCreate() = true

        // Routes on the URI and ignores projection, selection and sort order. For the contacts URI
        // it gives three contacts, and Carla's has_phone_number of 0 is what drops her. For the
        // phone URI it picks the number by the first selection argument. Any other URI is read as
        // the e-mail query: it gives two addresses for id "1" and none for any other id. Phone and
        // e-mail queries without selection arguments throw on args!!.
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?): Cursor {
            val c = ContactsContract.Contacts.CONTENT_URI
            return when (uri) {
                c -> MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply {
                    addRow(arrayOf("1", "bruno", 1)); addRow(arrayOf("2", "Anna", 1)); addRow(arrayOf("3", "Carla", 0))
                }
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI -> MatrixCursor(arrayOf("data1")).apply {
                    // Id "1" (bruno) gets the first number and any other id gets the second, both
                    // written with spaces that the app must strip.
                    addRow(arrayOf(if (args!![0] == "1") "333 111 2222" else "333 444 5555"))
                }
                else -> MatrixCursor(arrayOf("data1")).apply {
                    if (args!![0] == "1") { addRow(arrayOf("b@esempio.it")); addRow(arrayOf("bruno@esempio.it")) }
                }
            }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Runs before every test: Avvio.nuovoProcesso, then a verified account, so the activity opens
     * past sign-in.
     */
    @Before
    fun prima() {
        Avvio.nuovoProcesso()
        Avvio.account(verificato = true)
    }

    /**
     * A device "Zaino" with id "0009" and one contact, Bruno, whose two flags (sms and notify) are
     * both on.
     */
    private fun zaino() = SikuroCollegato("Zaino", "0009", "Aiuto!",
        arrayListOf(ContattoCollegato("Bruno", "3331112222", "bruno@esempio.it", true, true)))

    /**
     * With nothing saved, row 0 of the home list is the add card, and tapping it opens the search
     * page.
     */
    @Test
    fun homeSenzaSikuroApreLaRicercaConSikuroMostraDettagliEdElimina() {
        var activity = Avvio.avvia().get()
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.add_stand_alone_button)
        assertEquals(app.getString(R.string._ricerca_sikuro), Avvio.titolo(activity))

        // The second half relaunches with two devices saved.
        Avvio.nuovoProcesso(esci = false)
        Avvio.salva(zaino(), SikuroCollegato("Auto", "0102", "Aiuto!"))
        activity = Avvio.avvia().get()
        val home = R.id.lista_sikuro_collegati_view
        // Two saved devices plus the trailing add card make 3 rows, so the card sits at position
        // 2.
        assertEquals(3, activity.findViewById<RecyclerView>(home).adapter!!.itemCount)
        assertEquals("Zaino", Avvio.riga(activity, home, 0).findViewById<TextView>(R.id.testo_sikuro_collegato).text)
        assertEquals(app.getString(R.string.contatti_collegati) + " 1",
            Avvio.riga(activity, home, 0).findViewById<TextView>(R.id.testo_numero_contatti).text)
        assertEquals(app.getString(R.string.aggiungi_sikuro),
            Avvio.riga(activity, home, 2).findViewById<TextView>(R.id.add_material_button).text)

        // Row 1 is "Auto"; deleting it must also remove it from Liste, leaving only "Zaino".
        Avvio.clic(Avvio.riga(activity, home, 1), R.id.elimina_button)
        assertEquals(listOf("Zaino"), Liste.lista_sikuro_collegati.map { it.nome })
        Avvio.clic(Avvio.riga(activity, home, 0), R.id.dettagli_button)
        assertEquals("Zaino", Avvio.titolo(activity))
    }

    @Test
    fun ricercaElencaISikuroNuoviECollegaQuelloToccato() {
        Avvio.salva(zaino())
        val activity = Avvio.avvia().get()
        // With one device saved, the add card moves to row 1.
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 1), R.id.add_material_button)
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isNotEmpty() }

        // A lasting failure ends the scan for good; an internal error starts it again.
        val scan = Avvio.scansioneFallita(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED)
        // Waits long enough for a restart to show up, so the empty check proves the scan was not
        // started again.
        Thread.sleep(500)
        assertTrue(shadowOf(Avvio.scanner()).activeScans.isEmpty())
        // Reports an internal error through the callback of the failed scan, which must start a
        // new scan.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isNotEmpty() }

        // beacon(0, 9) matches Zaino's "0009", just as beacon(1, 2) later becomes "0102", so the
        // app skips it as already known.
        Avvio.avvista(Avvio.beacon(0, 9))  // already paired
        Avvio.avvista(Avvio.beacon(1, 2, ByteArray(16)))  // another beacon's UUID: the filter drops it
        assertTrue(Liste.lista_sikuro_trovati.isEmpty())
        Avvio.avvista(Avvio.beacon(1, 2))
        // The same beacon seen twice must still make only one entry.
        Avvio.avvista(Avvio.beacon(1, 2))
        assertEquals(1, Liste.lista_sikuro_trovati.size)
        val trovato = Avvio.riga(activity, R.id.lista_sikuro_trovati_view, 0)
        assertTrue(trovato.findViewById<TextView>(R.id.testo_ora).text.matches(Regex("Time: \\d\\d:\\d\\d:\\d\\d")))
        // The placeholder hides once the found list has a row.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.place_holder).visibility)

        Avvio.clic(trovato, R.id.add_sikuro_trovato_button)
        // Naming the found device "Casa" saves it and returns to the home page.
        Avvio.compila("Casa")
        assertEquals(app.getString(R.string._home), Avvio.titolo(activity))
        // Appended after Zaino, so it sits at index 1.
        val casa = Liste.lista_sikuro_collegati[1]
        // The message is the default help string, not copied from another device.
        assertEquals(listOf("Casa", "0102", app.getString(R.string.messaggio_aiuto)),
            listOf(casa.nome, casa.identificativo, casa.testo_messaggio))
        // Leaving the search page must stop scanning.
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isEmpty() }
        assertTrue(shadowOf(Avvio.scanner()).activeScans.isEmpty())
    }

    @Test
    fun paginaDelSikuroModificaEGestisceIContatti() {
        Avvio.salva(zaino())
        val activity = Avvio.avvia().get()
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.dettagli_button)
        val zaino = Liste.lista_sikuro_collegati[0]

        val nome = activity.findViewById<EditText>(R.id.nome_text)
        val messaggio = activity.findViewById<EditText>(R.id.messaggio_text)
        assertEquals("Aiuto!", messaggio.text.toString())
        // Each field is edited while focused and then left by focusing the other, so the check
        // holds whether the page stores text as it changes or when focus leaves.
        nome.requestFocus(); nome.setText("Borsa")
        messaggio.requestFocus(); messaggio.setText("Chiama!")
        nome.requestFocus()
        assertEquals(listOf("Borsa", "Chiama!"), listOf(zaino.nome, zaino.testo_messaggio))

        val contatti = R.id.lista_contatti_collegati
        // Row 1 is the add card after Bruno; its first button shows the choices and
        // add_material_button2 picks manual entry.
        Avvio.clic(Avvio.riga(activity, contatti, 1), R.id.add_material_button)
        Avvio.clic(Avvio.riga(activity, contatti, 1), R.id.add_material_button2)
        Avvio.compila("Anna", "3334445555", "")
        val anna = zaino.lista_contatti_collegato[1]
        assertEquals(listOf("Anna", "3334445555", ""), listOf(anna.nome, anna.numero, anna.indirizzo))
        // A contact entered by hand with no e-mail has sms on and notify off.
        assertTrue(anna.sms)
        assertFalse(anna.notify)
        assertEquals("Anna", Avvio.riga(activity, contatti, 1).findViewById<TextView>(R.id.testo_contatto).text)

        val bruno = Avvio.riga(activity, contatti, 0)
        assertTrue(bruno.findViewById<Chip>(R.id.sms_button).isChecked)
        // Tapping both chips on Bruno's row turns both flags off in the model, not just in the
        // view.
        Avvio.clic(bruno, R.id.sms_button)
        Avvio.clic(bruno, R.id.notify_button)
        assertFalse(zaino.lista_contatti_collegato[0].sms)
        assertFalse(zaino.lista_contatti_collegato[0].notify)

        // Row 1 is Anna; after the delete only Bruno remains and the add card returns to row 1.
        Avvio.clic(Avvio.riga(activity, contatti, 1), R.id.elimina_btn)
        assertEquals(listOf("Bruno"), zaino.lista_contatti_collegato.map { it.nome })

        Avvio.clic(Avvio.riga(activity, contatti, 0), R.id.detttagli_btn)
        assertEquals(app.getString(R.string.dettagli), Avvio.titolo(activity))
        activity.onBackPressed()
        // Lets the back navigation finish before rows are read again.
        Avvio.idle()
        Avvio.clic(Avvio.riga(activity, contatti, 1), R.id.add_material_button)
        // The third choice of the add card opens the phone-contacts page.
        Avvio.clic(Avvio.riga(activity, contatti, 1), R.id.add_material_button3)
        assertEquals(app.getString(R.string._contatti), Avvio.titolo(activity))
    }

    @Test
    fun primoContattoAggiuntoAManoSiVedePrimaDellaCardDiAggiunta() {
        // No contacts, so the device page's only row is the add card at position 0.
        Avvio.salva(SikuroCollegato("Bici", "0003", "Aiuto!"))
        val activity = Avvio.avvia().get()
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.dettagli_button)
        val contatti = R.id.lista_contatti_collegati
        Avvio.clic(Avvio.riga(activity, contatti, 0), R.id.add_material_button)
        Avvio.clic(Avvio.riga(activity, contatti, 0), R.id.add_material_button2)
        Avvio.compila("Luca", "3470001111", "luca@posta.it")
        // The safe call keeps a wrong row (such as the add card, without testo_contatto) as a
        // failed assertion instead of a crash.
        assertEquals("Luca", Avvio.riga(activity, contatti, 0).findViewById<TextView>(R.id.testo_contatto)?.text)
        assertEquals(app.getString(R.string.aggiungi_contatto),
            Avvio.riga(activity, contatti, 1).findViewById<TextView>(R.id.add_material_button).text)
    }

    @Test
    fun rubricaDelTelefonoFiltraEAggiungeIlContattoToccato() {
        // Registers RubricaTelefono under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(RubricaTelefono::class.java, ContactsContract.AUTHORITY)
        Avvio.salva(zaino())
        val activity = Avvio.avvia().get()
        // Waits for the contact book to load. Carla has no number and is dropped, and bruno gives
        // one entry per e-mail, so 3 entries.
        Avvio.aspetta { Liste.lista_contatti_trovati.map { it["First Line"] } == listOf("Anna", "bruno", "bruno") }
        // The second line is the number with its spaces removed, a newline, then the e-mail. Anna
        // has no e-mail, so hers ends in "\n".
        assertEquals(listOf("3334445555\n", "3331112222\nb@esempio.it", "3331112222\nbruno@esempio.it"),
            Liste.lista_contatti_trovati.map { it["Second Line"] })

        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.dettagli_button)
        Avvio.clic(Avvio.riga(activity, R.id.lista_contatti_collegati, 1), R.id.add_material_button)
        Avvio.clic(Avvio.riga(activity, R.id.lista_contatti_collegati, 1), R.id.add_material_button3)
        val lista = activity.findViewById<ListView>(R.id.lista_dynamic)
        val ricerca = activity.findViewById<EditText>(R.id.ricercaText)
        assertEquals(3, lista.adapter.count)
        ricerca.setText("BRUNOX")
        // A query that matches no name leaves no rows.
        assertEquals(0, lista.adapter.count)
        ricerca.setText("bru")
        assertEquals(2, lista.adapter.count)

        lista.performItemClick(null, 1, 1)
        Avvio.idle()
        assertEquals("Zaino", Avvio.titolo(activity))
        // Added after Bruno, so it sits at index 1. Both flags come on for a contact picked from
        // the phone.
        val aggiunto = Liste.lista_sikuro_collegati[0].lista_contatti_collegato[1]
        assertEquals(listOf("bruno", "3331112222", "bruno@esempio.it"), listOf(aggiunto.nome, aggiunto.numero, aggiunto.indirizzo))
        assertTrue(aggiunto.sms && aggiunto.notify)
    }

    @Test
    fun dettagliDelContattoMostranoEModificanoEmailENumero() {
        val zaino = zaino()
        // Turning notify off beforehand is what must hide the notifications section on the details
        // page.
        zaino.lista_contatti_collegato[0].notify = false
        Avvio.salva(zaino)
        val activity = Avvio.avvia().get()
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.dettagli_button)
        Avvio.clic(Avvio.riga(activity, R.id.lista_contatti_collegati, 0), R.id.detttagli_btn)

        fun testo(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Bruno", "3331112222", "bruno@esempio.it", app.getString(R.string.sms_spiegazione)),
            listOf(testo(R.id.nome), testo(R.id.numero), testo(R.id.account), testo(R.id.sms)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notifiche).visibility)

        // modifica_btn edits the e-mail and modifica_btn2 edits the number, each through a dialog
        // filled by Avvio.compila.
        Avvio.clic(activity, R.id.modifica_btn)
        Avvio.compila("nuova@esempio.it")
        Avvio.clic(activity, R.id.modifica_btn2)
        Avvio.compila("3339990000")
        val bruno = Liste.lista_sikuro_collegati[0].lista_contatti_collegato[0]
        assertEquals(listOf("nuova@esempio.it", "3339990000"), listOf(bruno.indirizzo, bruno.numero))
        assertEquals(listOf("nuova@esempio.it", "3339990000"), listOf(testo(R.id.account), testo(R.id.numero)))
    }

    @Test
    fun sikuroEContattiSalvatiAllaChiusuraTornanoAlProssimoAvvio() {
        val controller = Avvio.avvia()
        // Added straight to Liste, not through Avvio.salva, so finding it after the relaunch rests
        // on what the activity stores while it is paused, stopped and destroyed.
        Liste.lista_sikuro_collegati.add(zaino())
        controller.pause().stop().destroy()

        Avvio.nuovoProcesso(esci = false)
        val activity = Avvio.avvia().get()
        assertEquals(listOf("Zaino"), Liste.lista_sikuro_collegati.map { it.nome })
        val bruno = Liste.lista_sikuro_collegati[0].lista_contatti_collegato.single()
        assertEquals(listOf("Bruno", "3331112222", "bruno@esempio.it"), listOf(bruno.nome, bruno.numero, bruno.indirizzo))
        assertEquals("Zaino", Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0)
            .findViewById<TextView>(R.id.testo_sikuro_collegato).text)
    }
}
