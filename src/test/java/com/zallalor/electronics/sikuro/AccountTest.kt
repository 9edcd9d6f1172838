/*
 * Robolectric tests of MainActivity's account flows: log in, forgotten password, privacy consent,
 * registration, password change and log out. Each test starts from the state Avvio.nuovoProcesso
 * leaves, with static lists and flags cleared and no user signed in. It drives the screens through
 * Avvio's helpers and runs the main looper with Avvio.idle so the auth and Firestore tasks
 * complete. It then checks the title bar, dialogs, toasts and the users documents. Accounts made
 * by Avvio.account have the password "password1" and stay signed in, so tests that log in through
 * the screen sign out first.
 */
package com.zallalor.electronics.sikuro

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val app = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Runs before each test so no test sees the lists, flags or signed-in user of an earlier one.
     */
    @Before
    fun prima() = Avvio.nuovoProcesso()

    /** Starts at the log-in screen with the given account's e-mail and password typed in. */
    private fun accedi(email: String, password: String): MainActivity {
        val activity = Avvio.avvia().get()
        Avvio.scrivi(activity, R.id.email_log_in, email)
        Avvio.scrivi(activity, R.id.password_log_in, password)
        // Plain performClick with no idle, so the caller sees the screen while the sign-in task is
        // still pending.
        activity.findViewById<View>(R.id.create_register).performClick()
        return activity
    }

    @Test
    fun logInConAccountVerificatoVaAllaHomeEScriveIlToken() {
        val user = Avvio.account(verificato = true)
        // Without this the splash would find the account from Avvio.account signed in and go
        // straight to home.
        auth.signOut()
        val activity = accedi(user.email, "password1")
        // Locked while the service answers.
        assertFalse(activity.findViewById<View>(R.id.create_register).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.log_in_progress).visibility)
        // Lets the sign-in task, the token write and the navigation to home run.
        Avvio.idle()
        assertEquals(app.getString(R.string._home), Avvio.titolo(activity))
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        // The users document of the account must hold the instance ID token current at log in.
        assertEquals(token, Avvio.documento("users", user.uid).get("token"))
    }

    @Test
    fun logInNonVerificatoOSbagliatoMostraLErroreESblocca() {
        val user = Avvio.account(verificato = false)
        auth.signOut()
        var activity = accedi(user.email, "password1")
        Avvio.idle()
        // An unverified account gets this dialog and is signed out again, as the null currentUser
        // shows.
        assertEquals("E-mail not verified", Avvio.titoloDialogo())
        assertNull(auth.currentUser)
        assertTrue(activity.findViewById<View>(R.id.create_register).isEnabled)

        // Resets the static state before a second start, so the splash and permission sequence
        // runs again as on a fresh launch.
        Avvio.nuovoProcesso()
        activity = accedi(user.email, "sbagliata")
        Avvio.idle()
        assertEquals("Authentication failed", Avvio.titoloDialogo())
        // A wrong password gives a message that mentions the password, and the screen stays at log
        // in with the button enabled and the progress bar gone.
        assertTrue(Avvio.messaggio().contains("password"))
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))
        assertTrue(activity.findViewById<View>(R.id.create_register).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.log_in_progress).visibility)

        // The check box shows and hides the password.
        val password = activity.findViewById<TextView>(R.id.password_log_in)
        // Each tap flips the field between readable text and masked text.
        Avvio.clic(activity, R.id.checkBox)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        Avvio.clic(activity, R.id.checkBox)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // Leaving the app while the service answers: the late answer finds no screen and is dropped.
        Avvio.nuovoProcesso()
        val controller = Avvio.avvia()
        Avvio.scrivi(controller.get(), R.id.email_log_in, user.email)
        // Not idled, so the answer to this request can only arrive after the activity is destroyed
        // below.
        controller.get().findViewById<View>(R.id.create_register).performClick()
        controller.pause().stop().destroy()
        Avvio.idle()
        // The test passes only if running the late answer on the destroyed activity raises
        // nothing.
        assertTrue(controller.get().isDestroyed)
    }

    @Test
    fun passwordDimenticataInviaLaMailOSegnalaLErrore() {
        val user = Avvio.account(verificato = true)
        auth.signOut()
        val activity = Avvio.avvia().get()
        Avvio.clic(activity, R.id.forgot_password)
        // compila fills the dialog's single field with the e-mail and taps OK. An existing account
        // gets the "sent" toast, and an unknown address gets a toast that starts with the "not
        // sent, " prefix followed by the error.
        Avvio.compila(user.email)
        assertEquals("E-mail inviata", ShadowToast.getTextOfLatestToast())

        Avvio.clic(activity, R.id.forgot_password)
        Avvio.compila("nessuno@esempio.it")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("E-mail non inviata, "))
    }

    @Test
    fun privacyAccettaVaAllaRegistrazioneRifiutaTornaIndietro() {
        val activity = Avvio.avvia().get()
        // From log in, create_log_in leads to the privacy screen first, and only accepting it
        // reaches registration.
        Avvio.clic(activity, R.id.create_log_in)
        assertEquals(app.getString(R.string.privacy), Avvio.titolo(activity))
        Avvio.clic(activity, R.id.non_accetto_privacy)
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))
        Avvio.clic(activity, R.id.create_log_in)
        Avvio.clic(activity, R.id.accetto_privacy)
        assertEquals(app.getString(R.string.create_account), Avvio.titolo(activity))
    }

    @Test
    fun registrazioneControllaICampiCreaLAccountEPoiEsce() {
        val controller = Avvio.avvia()
        val activity = controller.get()
        Avvio.clic(activity, R.id.create_log_in)
        Avvio.clic(activity, R.id.accetto_privacy)

        Avvio.scrivi(activity, R.id.email_register, "non-una-mail")
        Avvio.scrivi(activity, R.id.password_register, "lunga12345")
        Avvio.clic(activity, R.id.create_acc_register)
        // The e-mail check runs before the password check and flags the malformed address.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.email_non_valida).visibility)

        Avvio.scrivi(activity, R.id.email_register, "nuovo@esempio.it")
        Avvio.scrivi(activity, R.id.password_register, "corta")
        Avvio.clic(activity, R.id.create_acc_register)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.password_corta).visibility)
        // Fixing the e-mail hides its error, while the short password shows password_corta.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.email_non_valida).visibility)
        // The short password made no account, so signing in with it fails.
        assertFalse(auth.signInWithEmailAndPassword("nuovo@esempio.it", "corta").isSuccessful)

        Avvio.scrivi(activity, R.id.password_register, "lunga12345")
        Avvio.clic(activity, R.id.create_acc_register)
        assertEquals(app.getString(R.string.verifica_email), Avvio.titoloDialogo())
        val user = auth.currentUser!!
        assertTrue(user.isEmailVerified)
        // OK on the verification dialog signs out, stores the text "null" as the token and returns
        // to log in.
        Avvio.tasto()
        assertNull(auth.currentUser)
        assertEquals("null", Avvio.documento("users", user.uid).get("token"))
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))

        // The same e-mail again is refused; Back from register returns to log in.
        Avvio.clic(activity, R.id.create_log_in)
        Avvio.clic(activity, R.id.accetto_privacy)
        Avvio.scrivi(activity, R.id.email_register, "nuovo@esempio.it")
        Avvio.scrivi(activity, R.id.password_register, "lunga12345")
        Avvio.clic(activity, R.id.create_acc_register)
        // An e-mail already registered gets this dialog instead of a new account.
        assertEquals("Registration failed", Avvio.titoloDialogo())
        activity.onBackPressed()
        Avvio.idle()
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))

        // Leaving the app while the account is made: the late answer finds no screen and is dropped.
        Avvio.clic(activity, R.id.create_log_in)
        Avvio.clic(activity, R.id.accetto_privacy)
        Avvio.scrivi(activity, R.id.email_register, "altro@esempio.it")
        Avvio.scrivi(activity, R.id.password_register, "lunga12345")
        activity.findViewById<View>(R.id.create_acc_register).performClick()
        controller.pause().stop().destroy()
        Avvio.idle()
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun menuCambiaPasswordEdEsce() {
        val user = Avvio.account(verificato = true)
        val activity = Avvio.avvia().get()

        Avvio.menu(activity, R.id.change_password)
        // The change-password dialog's own view is a group of fields, in the order compila fills
        // them: e-mail, current password, new password. Only children 1 and 2 must be masked.
        val campi = shadowOf(Avvio.dialogo()!!).view as ViewGroup
        assertTrue((1..2).all { (campi.getChildAt(it) as TextView).transformationMethod is PasswordTransformationMethod })
        Avvio.compila(user.email, "sbagliata", "nuova12345")
        // A wrong current password gives the error toast and leaves the password unchanged.
        assertEquals(app.getString(R.string.cambiata_password_error), ShadowToast.getTextOfLatestToast())

        Avvio.menu(activity, R.id.change_password)
        Avvio.compila(user.email, "password1", "nuova12345")
        // The extra idle lets the reauthentication and update tasks finish before the toast is
        // read.
        Avvio.idle()
        assertEquals(app.getString(R.string.cambiata_password), ShadowToast.getTextOfLatestToast())

        Avvio.menu(activity, R.id.logout)
        assertNull(auth.currentUser)
        assertEquals("null", Avvio.documento("users", user.uid).get("token"))
        assertEquals(app.getString(R.string.common_signin_button_text), Avvio.titolo(activity))
        // The new password from the second attempt is the one that now signs in.
        assertTrue(auth.signInWithEmailAndPassword(user.email, "nuova12345").isSuccessful)
        activity.onBackPressed()
        // Back on the log-in screen finishes the activity instead of going back to home.
        assertTrue(activity.isFinishing)
    }
}
