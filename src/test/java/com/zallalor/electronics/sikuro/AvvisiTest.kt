/*
 * Robolectric tests of the alert side. Home starts BeaconService once, or only after the GPS
 * settings when GPS is off. The service's foreground notification pauses, resumes and closes the
 * BLE scan, which also follows the Bluetooth state and scan failures. A paired device's beacon,
 * once a precise fix arrives, leads to an SMS and a notify document. The info menu shows four
 * links. Scans are fed through Avvio.avvista on Robolectric's shadow scanner, fixes through the
 * shadow LocationManager, and SMS are read from the shadow SmsManager. Background threads are
 * awaited in real time with Avvio.aspetta.
 */
package com.zallalor.electronics.sikuro

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.ViewGroup
import android.widget.TextView
import com.android.internal.telephony.ISms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AvvisiTest {

    private val app = RuntimeEnvironment.getApplication()
    private val gps = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var account: Avvio.Account

    @Before
    fun prima() {
        // The phone's SMS service, which Robolectric lacks: SmsManager asks it for the subscription
        // when it divides a text.
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sServiceHandleCacheEnabled", true)
        // A proxy whose methods return null or zero, so SmsManager's calls into the SMS service do
        // not fail.
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", ReflectionHelpers.createNullProxy(ISms::class.java))
        Avvio.nuovoProcesso()
        // Left signed in, so each avvia lands at home, and its uid names the notify document.
        account = Avvio.account(verificato = true)
    }

    /** Starts the app at home and the alert service with the intent that the app started it with. */
    private fun servizio(): BeaconService {
        Avvio.avvia()
        // Robolectric records the intent of startService without running the service, so it is
        // built and started here by hand with that same intent.
        val intent = shadowOf(app).nextStartedService
        val servizio = Robolectric.buildService(BeaconService::class.java, intent).create().get()
        servizio.onStartCommand(intent, 0, 1)
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isNotEmpty() }
        return servizio
    }

    private fun posizione(precisione: Float) {
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5; longitude = 9.25; accuracy = precisione; time = System.currentTimeMillis()
        })
        Avvio.idle()
    }

    /**
     * Holds only the latest multipart SMS, and is null until one is sent or after it is cleared.
     */
    private fun sms() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    @Test
    fun laHomeAvviaIlServizioUnaVoltaOPassaDalleImpostazioniDelGps() {
        val activity = Avvio.avvia().get()
        assertEquals(BeaconService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Leave home and come back.
        Avvio.clic(Avvio.riga(activity, R.id.lista_sikuro_collegati_view, 0), R.id.add_stand_alone_button)
        Avvio.clic(activity, R.id.back_fab)
        assertEquals(app.getString(R.string._home), Avvio.titolo(activity))
        // nextStartedService removes what it returns, so null here means returning to home started
        // nothing new.
        assertNull(shadowOf(app).nextStartedService)

        // esci = false keeps the user signed in, so the next start goes home again with the
        // service not yet started.
        Avvio.nuovoProcesso(esci = false)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val spento = Avvio.avvia().get()
        assertNull(shadowOf(app).nextStartedService)
        // With GPS off, home asks the user to turn it on through an IntentSender request with code
        // 27, the code onActivityResult is fed below.
        assertEquals(27, shadowOf(spento).lastIntentSenderRequest.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // onActivityResult is protected and is called through reflection; after OK with GPS now
        // on, the service gets started.
        ReflectionHelpers.callInstanceMethod<Unit>(spento, "onActivityResult", ClassParameter.from(Int::class.java, 27),
            ClassParameter.from(Int::class.java, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, null))
        Avvio.idle()
        assertEquals(BeaconService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun notificaConChiudiPausaRiprendiEBluetoothSpentoAcceso() {
        val servizio = servizio()
        // Reads the latest foreground notification each time, since every state change posts a new
        // one with different actions.
        fun azioni() = shadowOf(servizio).lastForegroundNotification.actions
        assertEquals(app.getString(R.string.sikuro),
            shadowOf(servizio).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(listOf("Chiudi", "Pausa"), azioni().map { it.title.toString() })

        // Action 1 pauses: the scan stops and the button turns into Riprendi, and a second send
        // starts the scan again.
        azioni()[1].actionIntent.send(); Avvio.idle()
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isEmpty() }
        assertEquals(listOf("Chiudi", "Riprendi"), azioni().map { it.title.toString() })
        azioni()[1].actionIntent.send(); Avvio.idle()
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isNotEmpty() }
        assertEquals("Pausa", azioni()[1].title.toString())

        // The Bluetooth receiver is registered once the scan has run for a while.
        Avvio.aspetta { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) } }
        for (stato in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, stato))
            Avvio.idle()
            // Waits up to 10 s for the scan state expected after each broadcast, and the assert
            // then fails if that time ran out.
            Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isEmpty() == (stato == BluetoothAdapter.STATE_OFF) }
            assertEquals(stato == BluetoothAdapter.STATE_OFF, shadowOf(Avvio.scanner()).activeScans.isEmpty())
        }

        // A lasting failure ends the scan for good; an internal error starts it again.
        val scan = Avvio.scansioneFallita(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        // Half a second of real time in which a wrongly restarted scan would show up.
        Thread.sleep(500)
        assertTrue(shadowOf(Avvio.scanner()).activeScans.isEmpty())
        // The same callback with an internal error must start a new scan.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        Avvio.aspetta { shadowOf(Avvio.scanner()).activeScans.isNotEmpty() }
        assertTrue(shadowOf(Avvio.scanner()).activeScans.isNotEmpty())

        // Drains the earlier stop records, so the next read holds only the one caused by Chiudi.
        while (shadowOf(app).nextStoppedService != null) { }
        azioni()[0].actionIntent.send(); Avvio.idle()
        assertEquals(BeaconService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun unSikuroCollegatoAvvistatoMandaSmsEAvvisiConUnaPosizionePrecisa() {
        // Longer than one SMS once the map link is added.
        val aiuto = "Aiuto! " + "Sono caduto e non riesco ad alzarmi. ".repeat(4)
        // Saves a paired device with three contacts, and beacon(0, 9) below is the advertisement
        // the test treats as that device's.
        Avvio.salva(SikuroCollegato("Zaino", "0009", aiuto, arrayListOf(
            ContattoCollegato("Bruno", "3331112222", "bruno@esempio.it", true, true),
            ContattoCollegato("Anna", "3334445555", "", true, false),
            ContattoCollegato("Carla", "", "carla@esempio.it", false, true))))
        val servizio = servizio()

        Avvio.avvista(Avvio.beacon(1, 2))  // not paired: no location asked
        posizione(10f)
        assertNull(sms())

        Avvio.avvista(Avvio.beacon(0, 9))
        // A 50 m fix is not precise enough and sends nothing, but the 10 m fix that follows does.
        posizione(50f)
        assertNull(sms())
        posizione(10f)
        assertEquals("3334445555", sms().destinationAddress)
        // The SMS text is the device's message, a blank line and a map link with the fix's
        // coordinates, sent as several parts.
        assertEquals("$aiuto\n\nhttps://maps.google.com/?q=45.5,9.25", sms().parts.joinToString(""))
        assertTrue(sms().parts.size > 1)
        val avviso = Avvio.documento("notify", account.uid)
        // The notify document of the account holds the e-mail recipient, the fix's coordinates and
        // the message.
        assertEquals(listOf("carla@esempio.it", "45.5,9.25", aiuto),
            listOf(avviso.get("destinatario"), avviso.get("luogo"), avviso.get("messaggio")))

        // Within 15 s the same contacts are not alerted again; after that they are.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
        // The first sighting is 11 s after the alert, inside the 15 s window, and the second is 22
        // s after it, outside.
        Avvio.idle(11000)
        Avvio.avvista(Avvio.beacon(0, 9))
        posizione(10f)
        assertNull(sms())
        Avvio.idle(11000)
        Avvio.avvista(Avvio.beacon(0, 9))
        posizione(10f)
        assertEquals("3334445555", sms().destinationAddress)

        // Closed while waiting for a precise fix: the GPS is let go.
        Avvio.idle(11000)
        Avvio.avvista(Avvio.beacon(0, 9))
        // No fix is given, so the service is still listening to the GPS when it is destroyed.
        assertTrue(shadowOf(gps).locationUpdateListeners.isNotEmpty())
        servizio.onDestroy()
        assertTrue(shadowOf(gps).locationUpdateListeners.isEmpty())
    }

    @Test
    fun ilMenuInfoMostraIQuattroLink() {
        val activity = Avvio.avvia().get()
        Avvio.menu(activity, R.id.about)
        assertEquals(app.getString(R.string._info_sikuro), Avvio.titoloDialogo())
        val link = shadowOf(Avvio.dialogo()!!).view as ViewGroup
        assertEquals(listOf("http://produttore.example", "http://produttore.example/contatti-2/",
            "http://produttore.example/download/", "http://produttore.example/privacy-policy-it/"),
            (0 until link.childCount).map {
                val testo = (link.getChildAt(it) as TextView).text as Spanned
                // Each link is a TextView whose text carries exactly one URLSpan, read in layout
                // order.
                testo.getSpans(0, testo.length, URLSpan::class.java).single().url
            })
    }
}
