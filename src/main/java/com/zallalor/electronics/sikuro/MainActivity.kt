/*
 * Hosts the app's navigation graph and runs start-up in a fixed order. onCreate wires the two
 * floating buttons, installs a destination listener that sets the title and the info button, and
 * asks GestionePermessi to check a list of permissions. Only when every permission is accepted
 * does inizializzazione run: it sets up Firebase, after 500 ms reads the signed-in user, starts
 * Realm, loads Liste and reads contacts on a worker thread, and after 1000 ms more marks the app
 * initialised and starts a 2-second notification poll. The companion fields and the members of
 * Liste and FirebaseService hold the state shared with other screens, and onDestroy stops the
 * pending steps and the timer and saves Liste back to Realm.
 */
package com.zallalor.electronics.sikuro

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.navigation.Navigation

import com.zallalor.electronics.permessi_core.GestionePermessi
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.thelittlefireman.appkillermanager.managers.KillerManager

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Timer
import java.util.TimerTask

/**
 * Serves as the callback target for the scan, login and register fragments and for the permission
 * helper, so fragment events reach logOut, logOutFCM or the info button from here.
 */
class MainActivity : AppCompatActivity(), Scansione.OnFragmentInteractionListener, log_in.OnFragmentInteractionListener, register.OnFragmentInteractionListener, GestionePermessi.PermessiListener {

    /**
     * Created in onCreate; onRequestPermissionsResult forwards results to it, hence the safe call
     * there.
     */
    private var permessi: GestionePermessi? = null
    /**
     * Makes BeaconService.apriServizioGps run only on the first arrival at home2 during the life
     * of this activity instance; later returns to home2 skip it.
     */
    private var firstRide = true
    /**
     * Bound to the main looper, so the delayed start-up steps run on the UI thread; onDestroy
     * clears every callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    // The notification timer, cancelled when a new one starts or the activity is destroyed.
    private var timer: Timer? = null

    companion object {
        /**
         * Lives in the companion object, so it outlives this activity instance. It turns true only
         * at the end of the second start-up delay, and onResume checks notifications only once it
         * is true.
         */
        var inizializzato: Boolean = false
        /**
         * Set from FirebaseService.auth.currentUser 500 ms into start-up and cleared on logout;
         * the password change and logOutFCM both depend on it.
         */
        var firebaseUser: FirebaseUser? = null
    }

    /**
     * The register screen gets a full logout that also resets navigation, while loginLogOut only
     * clears the token and signs out, leaving the back stack untouched.
     */
    override fun registerLogOut() {
        logOut()
    }

    override fun loginLogOut() {
        logOutFCM()
    }

    /**
     * The scansione destination hides the info button, so this callback makes it visible again.
     */
    override fun onHideScansione() {
        this.info_fab.visibility = View.VISIBLE
    }

    /**
     * The firstrun flag is written before the dialog is shown, so the battery-limit prompt appears
     * at most once even if it is dismissed without OK. inizializzazione runs after every
     * acceptance, first run or not.
     */
    override fun onPermessiAccepted() {
        super.onPermessiAccepted()

        val prefs = getSharedPreferences("com.zallalor.electronics.sikuro", Context.MODE_PRIVATE)

        if (prefs.getBoolean("firstrun", true)) {
            // On the first run, set 'firstrun' to false
            prefs.edit().putBoolean("firstrun", false).apply()

            //Messaggio richiesta di no limite
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.attenzione))
            builder.setMessage(getString(R.string.richiesta_no_limit))
                    .setPositiveButton("OK") { _, _ ->
                        KillerManager.doActionPowerSaving(this)
                    }
            val dialog = builder.create()
            dialog.show()
        }
        inizializzazione()
    }

    /**
     * Any single denied permission leads to a dialog whose only button closes the activity;
     * inizializzazione is never reached on this path.
     */
    override fun onPermessoDenied(permesso: String) {
        super.onPermessoDenied(permesso)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.permission_denied))
        builder.setMessage(getString(R.string.permission_needed))
                .setPositiveButton(getString(R.string.close)) { _, _ ->
                    finish()
                }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * setContentView must come before the synthetic view references below. The destination
     * listener is installed before the permission check starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        supportActionBar?.hide()

        back_fab.setOnClickListener {
            onBackPressed()
        }

        info_fab.setOnClickListener {
            showMenu(it)
        }

        gestioneFrammenti()

        // The activity is both host and listener, so the outcome comes back through
        // onPermessiAccepted or onPermessoDenied.
        permessi = GestionePermessi(this, listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE), this)

        permessi!!.controllaPermessi()

    }

    private fun gestioneFrammenti() {
        // Requires nav_host_fragment to exist with its view already created; otherwise the
        // non-null assertion or requireView throws.
        val controller = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment))!!.run { Navigation.findNavController(requireView()) }
        //listener frammenti
        controller.addOnDestinationChangedListener { _, destination, arguments ->
            when (destination.id) {
                R.id.contatti -> {
                    titolo_activity_textView.text = getString(R.string._contatti)
                }
                R.id.dettagli_contatto -> titolo_activity_textView.text = getString(R.string.dettagli)
                R.id.home2 -> {
                    info_fab.visibility = View.VISIBLE

                    titolo_activity_textView.text = getString(R.string._home)

                    if (firstRide) {
                        BeaconService.apriServizioGps(this)

                        firstRide = false
                    }

                }
                R.id.log_in -> {
                    info_fab.visibility = View.GONE
                    titolo_activity_textView.text = getString(R.string.common_signin_button_text)
                }
                R.id.privacy -> {
                    info_fab.visibility = View.GONE
                    titolo_activity_textView.text = getString(R.string.privacy)
                }
                R.id.register -> {
                    info_fab.visibility = View.GONE
                    titolo_activity_textView.text = getString(R.string.create_account)
                }
                R.id.rubrica -> {
                    arguments?.let {
                        // The "position" argument indexes Liste.lista_sikuro_collegati; an
                        // out-of-range index throws here.
                        titolo_activity_textView.text = Liste.lista_sikuro_collegati[it.getInt("position")].nome
                    }
                }
                R.id.scansione -> {
                    info_fab.visibility = View.GONE
                    titolo_activity_textView.text = getString(R.string._ricerca_sikuro)
                }
                R.id.splash_screen -> {
                    info_fab.visibility = View.GONE
                    titolo_activity_textView.text = getString(R.string.sikuro)
                }
            }
        }
    }

    /**
     * Only requestCode and grantResults reach GestionePermessi; the permission names are not
     * passed on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permessi?.gestioneResult(requestCode, grantResults)
    }

    private fun showMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener {

            // Returning true marks the item as handled; unknown ids return false.
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.about -> {
                    showAlertDialogButtonClicked()
                    true
                }
                R.id.change_password -> {
                    cambioPasswordPopUp()
                    true
                }
                R.id.last_notify -> {
                    // Unlike the periodic and onResume checks, this call passes an extra true
                    // argument.
                    FirebaseService.checkNotification(this, true)
                    true
                }
                R.id.logout -> {
                    logOut()
                    true
                }
                else -> false
            }
        }
        popup.inflate(R.menu.account_menu)
        popup.show()
    }

    /**
     * Builds a dialog with three stacked fields: e-mail, old password and new password. The first
     * two re-authenticate the user, and only then is the third one applied.
     */
    private fun cambioPasswordPopUp() {
        val ctx = this@MainActivity

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(getString(R.string.cambio_password))
        builder.setMessage(getString(R.string.cambio_password_spiegazione))

        val campo = EditText(ctx)
        campo.gravity = Gravity.CENTER
        campo.hint = getString(R.string.e_mail_address)
        campo.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        val campo_password = EditText(ctx)
        campo_password.gravity = Gravity.CENTER
        campo_password.hint = getString(R.string.old_password)
        campo_password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD


        val campo_new_password = EditText(ctx)
        campo_new_password.gravity = Gravity.CENTER
        campo_new_password.hint = getString(R.string.new_password)
        campo_new_password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        val ll = LinearLayout(ctx)
        ll.orientation = LinearLayout.VERTICAL
        ll.addView(campo)
        ll.addView(campo_password)
        ll.addView(campo_new_password)

        builder.setView(ll)


        // If firebaseUser is null the safe calls skip everything and no toast is shown.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            val credential = EmailAuthProvider
                    .getCredential(campo.text.toString(), campo_password.text.toString())

            // Re-authenticate with the given credentials before changing the password
            firebaseUser?.reauthenticate(credential)
                    ?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Runs only after reauthentication succeeds; a failed reauthentication
                            // shows the error message below.
                            firebaseUser!!.updatePassword(campo_new_password.text.toString()).addOnCompleteListener { task1 ->
                                if (task1.isSuccessful) {
                                    Toast.makeText(this, getString(R.string.cambiata_password), Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(this, getString(R.string.cambiata_password_error), Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.cambiata_password_error), Toast.LENGTH_LONG).show()
                        }
                    }
        }
        // The cancel button has no action of its own; the dialog just closes.
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->

        }
        val dialog = builder.create()

        // The buttons exist only once the dialog is shown, so their layout params are replaced
        // here. The top margin of 58 pixels separates them from the fields.
        dialog.setOnShowListener {
            val margin = 8
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(margin, 58, margin, 0)

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = lp
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams = lp
        }
        dialog.show()


    }

    /**
     * Writes the literal string "null" to the token field of users/<uid> without waiting for the
     * write, then signs out at once. It asserts firebaseUser is non-null, so it throws when nobody
     * is signed in.
     */
    private fun logOutFCM() {
        FirebaseService.firestore.collection("users").document(firebaseUser!!.uid).update("token", "null")

        FirebaseAuth.getInstance().signOut()
        firebaseUser = null
    }

    private fun logOut() {
        logOutFCM()

        // popBackStack returns false once nothing is left to pop. The loop therefore empties the
        // stack, and log_in becomes the only destination, where onBackPressed finishes the
        // activity.
        Navigation.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.view!!).apply {

            while (this.popBackStack()) {

            }
            this.navigate(R.id.log_in)

        }
    }

    /**
     * The Firebase instances are assigned at once, before either delay, so
     * FirebaseService.writeToken and checkNotification find them set. The rest runs at 500 ms and
     * then at 1500 ms after the call.
     */
    private fun inizializzazione() {
        FirebaseService.auth = FirebaseAuth.getInstance()
        FirebaseService.firestore = FirebaseFirestore.getInstance()

        handler.postDelayed({
            firebaseUser = FirebaseService.auth.currentUser

            if (firebaseUser != null) {
                FirebaseService.writeToken()
            }

            Realm.init(this)
            val realm = Realm.getDefaultInstance()

            // Liste.caricaVettore fills Liste from the default Realm, which exists only after
            // Realm.init above.
            Liste.caricaVettore(realm)

            // Contact reading issues one query per contact, plus phone and e-mail queries for
            // those with a number, so it runs on its own thread. It uses the application context
            // rather than the activity.
            object: Thread() {
                override fun run() {
                    getContactList(applicationContext)
                }
            }.start()

            // Set only 1000 ms after the first step, so onResume calls before this point skip the
            // notification check.
            handler.postDelayed({
                inizializzato = true

                FirebaseService.checkNotification(this)

                timerNotifiche()
            }, 1000)
        }, 500)
    }

    /**
     * Cancels any previous timer first, so only one poll runs. The task starts at once and repeats
     * every 2000 ms on the Timer's background thread. It clears notificaTrovata before calling
     * checkNotification, so each time the flag is raised one check follows.
     */
    private fun timerNotifiche() {
        timer?.cancel()
        Timer().also { timer = it }.schedule(object : TimerTask() {
            override fun run() {
                if (FirebaseService.notificaTrovata) {
                    FirebaseService.notificaTrovata = false

                    FirebaseService.checkNotification(this@MainActivity)
                }
            }
        }, 0, 2000)
    }

    /**
     * Shows an info dialog with four clickable links stacked under the message; only the positive
     * button is set.
     */
    private fun showAlertDialogButtonClicked() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string._info_sikuro))
        builder.setMessage(getString(R.string._desc_link))
                .setPositiveButton(android.R.string.ok) { _, _ ->

                }

        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.VERTICAL

        ll.addView(creaLink("http://produttore.example", "Produttore.example"))
        ll.addView(creaLink("http://produttore.example/contatti-2/", getString(R.string._contatti)))
        ll.addView(creaLink("http://produttore.example/download/", getString(R.string._istruzioni)))
        // The trailing blank lines add space under the last link before the dialog's button.
        ll.addView(creaLink("http://produttore.example/privacy-policy-it/", getString(R.string.privacy) + "\n\n"))

        builder.setView(ll)

        val dialog = builder.create()

        dialog.setOnShowListener {
            val margin = 8
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(margin, margin, margin, margin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = lp
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams = lp

        }
        dialog.show()

    }

    /**
     * Wraps the text in an HTML anchor preceded by a line break. LinkMovementMethod makes the
     * anchor respond to taps. The link goes into href unquoted, so it must not contain spaces.
     * Margins are 32 pixels on every side.
     */
    private fun creaLink(link : String, testo: String): TextView {
        val tv = TextView(this)
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.text = HtmlCompat.fromHtml("<br><a href=$link>$testo</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        tv.gravity = Gravity.CENTER

        tv.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark))
        val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        lparams.setMargins(32, 32, 32, 32)
        tv.layoutParams = lparams

        return tv
    }

    /**
     * Only contacts whose HAS_PHONE_NUMBER is above zero are kept. Each one gives one entry per
     * e-mail address, or a single entry with no e-mail. An entry maps "First Line" to the name and
     * "Second Line" to the number and the e-mail. Example: Anna with number "333 12" and e-mails
     * a@x and b@y gives two entries whose second lines are "33312\na@x" and "33312\nb@y".
     */
    internal fun getContactList(context: Context) {
        val cr = context.contentResolver
        val cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null)
        // A null cursor or an empty result skips the loop, and the cursor is still closed below.
        if ((if (cur != null) cur.count else 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                val id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID))
                val name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME))

                if (cur.getInt(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    val pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id), null)
                    // Only the last phone number of the contact is kept
                    var phoneNo = ""
                    while (pCur!!.moveToNext()) {
                        phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER))
                    }
                    pCur.close()


                    val emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            arrayOf(id), null)
                    val emailList = ArrayList<String>()
                    while (emailCur!!.moveToNext()) {
                        val email = emailCur.getString(
                                emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))

                        emailList.add(email)
                    }

                    emailCur.close()


                    if (emailList.size > 0) {
                        for (email in emailList) {
                            val namePhoneType = HashMap<String, String>(2)
                            namePhoneType["First Line"] = name
                            // Only spaces are stripped from the number; dashes, brackets and plus
                            // signs stay.
                            namePhoneType["Second Line"] = phoneNo.replace(" ", "") + "\n" + email


                            // Map equality compares both keys' values, so an identical name,
                            // number and e-mail is added once even when it appears under another
                            // contact.
                            if (!Liste.lista_contatti_trovati.contains(namePhoneType))
                                Liste.lista_contatti_trovati.add(namePhoneType)
                        }

                    } else {
                        val namePhoneType = HashMap<String, String>(2)
                        namePhoneType["First Line"] = name
                        namePhoneType["Second Line"] = phoneNo.replace(" ", "") + "\n"

                        if (!Liste.lista_contatti_trovati.contains(namePhoneType))
                            Liste.lista_contatti_trovati.add(namePhoneType)
                    }
                }
            }
        }
        cur?.close()

        // Sorts by trimmed, upper-cased name, with null names first, and replaces the list with a
        // new ArrayList; code holding the old list reference does not see the sorted copy.
        Liste.lista_contatti_trovati = Liste.lista_contatti_trovati.sortedBy { it["First Line"]?.trim()?.toUpperCase() }.toCollection(
                ArrayList())


    }

    /**
     * Looks at the first fragment held by the nav host. Home or log_in finishes the activity,
     * register goes back twice, and anything else goes back once with the custom back animation.
     */
    override fun onBackPressed() {
        //LOGIN -> primo frammento ottenuto con "onBackPressed()"



        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.fragments?.get(0)


        if (fragment is Home || fragment is log_in) {
            finish()

        } else if (fragment is register) {
            // Running the default back handling twice also leaves the destination beneath
            // register.
            super.onBackPressed()
            super.onBackPressed()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.back_in, R.anim.back_out)
        }
    }


    /**
     * Skipped until start-up has finished, so an early resume does not check notifications before
     * FirebaseService is ready.
     */
    override fun onResume() {
        super.onResume()
        if (inizializzato) {
            FirebaseService.checkNotification(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the handler callbacks means a destroy within the first 1.5 s skips any start-up
        // steps that have not yet run.
        handler.removeCallbacksAndMessages(null)
        timer?.cancel()

        // Realm is initialised only once the permissions are accepted; a start that was refused
        // them has nothing to save.
        val realm = try { Realm.getDefaultInstance() } catch (e: IllegalStateException) { return }
        Liste.salvaVettore(realm)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Opening the GPS service is retried only when request RICHIESTA_GPS returns RESULT_OK.
        if (requestCode == Costanti.RICHIESTA_GPS && resultCode == Activity.RESULT_OK)
            BeaconService.apriServizioGps(this)
    }
}
