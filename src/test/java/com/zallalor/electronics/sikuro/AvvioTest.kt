/*
 * Robolectric tests of how MainActivity starts. They cover the battery-optimisation dialog on the
 * first start, a splash that survives a screen rotation, the jump to home with a verified user,
 * and how a refused location permission or a refused explanation closes the app. Each test begins
 * from Avvio.nuovoProcesso. Permission requests are answered by Avvio.rispondi, and dialogs are
 * read from the latest AlertDialog.
 */
package com.zallalor.electronics.sikuro

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AvvioTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun prima() = Avvio.nuovoProcesso()

    @Test
    fun primoAvvioMostraIlDialogoDeiLimitiPoiIlLogIn() {
        val activity = Avvio.avvia().get()
        assertEquals(app.getString(R.string.richiesta_no_limit), Avvio.messaggio())
        Avvio.tasto()
        // OK on the dialog opens the battery-optimisation settings, and the splash then reaches
        // log in.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))

        // A later start: no dialog.
        ShadowAlertDialog.reset()
        Avvio.nuovoProcesso()
        Avvio.avvia()
        assertNull(Avvio.dialogo())
    }

    /** The activity that a dialog's window belongs to: on a phone, one without an activity has no window token. */
    private fun attivita(dialogo: Dialog): Context {
        var context = dialogo.context
        // Unwraps ContextWrappers until it reaches an Activity or a context that is no wrapper, so
        // a dialog built on the application context fails the assertSame checks below.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        return context
    }

    @Test
    fun ruotareLoSchermoDuranteLAvvioNonFermaLoSplash() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Avvio.rispondi(controller.get(), true)
        // The recreate comes before the splash delay has run, and the new instance must still
        // reach log in after the 2.5 s idle.
        controller.recreate()
        Avvio.idle(2500)
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(controller.get()))
    }

    @Test
    fun conUnUtenteVerificatoLoSplashVaAllaHome() {
        // The account is left signed in and verified, so the splash goes to home and shows the
        // info button.
        Avvio.account(verificato = true)
        val activity = Avvio.avvia().get()
        assertEquals(app.getString(R.string._home), Avvio.titolo(activity))
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.info_fab).visibility)
    }

    @Test
    fun unPermessoNegatoChiudeLApp() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Refuses the first request and stops, which here is the fine-location permission.
        Avvio.rispondi(controller.get(), false)
        assertEquals("Il permesso android.permission.ACCESS_FINE_LOCATION è stato negato.", Avvio.messaggio())
        assertSame(controller.get(), attivita(Avvio.dialogo()!!))
        Avvio.tasto()
        assertEquals(app.getString(R.string.permission_needed), Avvio.messaggio())
        // The first OK only leads to the permission_needed dialog, and the second OK finishes the
        // activity.
        assertFalse(controller.get().isFinishing)
        Avvio.tasto()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun rifiutareLaSpiegazioneDelPermessoChiudeLApp() {
        // With a rationale due, the app shows its explanation dialog instead of requesting, so no
        // request is recorded.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.richiesta_permesso), Avvio.titoloDialogo())
        assertSame(activity, attivita(Avvio.dialogo()!!))
        assertNull(shadowOf(activity).lastRequestedPermission)
        Avvio.tasto(android.app.AlertDialog.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.permission_needed), Avvio.messaggio())
        Avvio.tasto()
        assertTrue(activity.isFinishing)
    }
}
