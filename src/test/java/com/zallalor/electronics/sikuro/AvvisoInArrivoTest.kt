/*
 * Tests an incoming alert from start to end. A push message makes the app read the account's
 * storage document. The alert then shows once as the richiesta_aiuto dialog and the document is
 * marked seen. OK opens the location in a maps app, the last_notify menu shows the alert again,
 * and a new push token goes to the users document. After the activity is destroyed, the flag
 * FirebaseService.notificaTrovata must stay as set.
 */
package com.zallalor.electronics.sikuro

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Alone in its class, so in a JVM of its own: the notification timers of earlier activities, which
 * tests leave undestroyed, would go on and one of them would show the alert in place of this activity's.
 */
@RunWith(RobolectricTestRunner::class)
class AvvisoInArrivoTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun unAvvisoInArrivoSiMostraUnaVoltaEIlMenuLoRimostra() {
        Avvio.nuovoProcesso()
        val account = Avvio.account(verificato = true)
        val controller = Avvio.avvia()
        val activity = controller.get()
        val url = "https://maps.google.com/?q=45.5,9.25"
        val mappe = ComponentName("mappe.example", "mappe.example.Mappe")
        shadowOf(app.packageManager).addActivityIfNotPresent(mappe)
        shadowOf(app.packageManager).addIntentFilterForActivity(mappe,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val storage = FirebaseFirestore.getInstance().collection("storage").document(account.uid)
        // visualizzato is stored as the text "false", which marks the alert as not yet shown.
        storage.update(mapOf("visualizzato" to "false", "ora" to "10:00", "messaggio" to "Aiuto!", "luogo" to "45.5,9.25"))

        val push = Robolectric.buildService(FirebaseService::class.java).create().get()
        // The push message is empty, so the dialog's content comes from the storage document.
        push.onMessageReceived(RemoteMessage.Builder("sikuro@fcm.example").build())
        val titolo = app.getString(R.string.richiesta_aiuto)
        // Idles inside the condition because the dialog is posted to the main looper while aspetta
        // waits in real time.
        Avvio.aspetta { Avvio.idle(); Avvio.titoloDialogo() == titolo }
        // The message is the time, the text and trailing blank lines, and does not include the
        // coordinates.
        assertEquals("$titolo|\n10:00\n\nAiuto!\n\n\n", Avvio.testoDialogo())
        assertEquals("true", Avvio.documento("storage", account.uid).get("visualizzato"))
        Avvio.tasto()
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)

        ShadowAlertDialog.reset()
        // The alert is already marked "true", so resuming shows no dialog, and only the menu shows
        // it again.
        controller.pause().resume(); Avvio.idle()
        assertNull(Avvio.dialogo())
        Avvio.menu(activity, R.id.last_notify)
        assertEquals(titolo, Avvio.titoloDialogo())
        assertEquals("true", Avvio.documento("storage", account.uid).get("visualizzato"))

        // A new token is written to the users document of the signed-in account.
        push.onNewToken("token-nuovo")
        Avvio.idle()
        assertEquals("token-nuovo", Avvio.documento("users", account.uid).get("token"))

        // Once the activity is gone, its timer looks for alerts no more.
        controller.pause().stop().destroy()
        FirebaseService.notificaTrovata = true
        Thread.sleep(2500)
        // The flag set by hand is still true after the wait, and the test takes that to mean the
        // destroyed activity's timer no longer runs.
        assertTrue(FirebaseService.notificaTrovata)
    }

}
