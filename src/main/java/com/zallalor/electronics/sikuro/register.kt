/*
 * Registration screen that checks the typed email and password, creates a Firebase account and
 * then signs in with the same credentials. A verified user gets FirebaseService.writeToken() and
 * goes to the home screen. An unverified user is sent a verification email and shown a dialog;
 * dismissing it calls the host's registerLogOut and unlocks the form. statoComponenti locks and
 * unlocks the inputs around the sign-in. MainActivity.firebaseUser is shared state written here.
 * The host activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputEditText

class register : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached; the dismiss handler
     * reaches it through a safe call.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each click first hides both error labels, so only this attempt's failure is shown. The
        // email is checked before the password, so a bad email hides any password problem.
        requireView().findViewById<Button>(R.id.create_acc_register).setOnClickListener {
            requireView().findViewById<TextView>(R.id.password_corta).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.email_non_valida).visibility = View.GONE
            if (isValidEmail(requireView().findViewById<TextInputEditText>(R.id.email_register).text.toString())) {
                // More than 7 characters means at least 8; a 7-character password shows the
                // short-password label.
                if (requireView().findViewById<TextInputEditText>(R.id.password_register).text!!.length > 7) {
                    val email =
                        requireView().findViewById<TextInputEditText>(R.id.email_register).text.toString()
                    val pass =
                        requireView().findViewById<TextInputEditText>(R.id.password_register).text.toString()
                    // The clicked button is passed on as the view from which log_in later finds
                    // the navigation controller.
                    createAccount(email, pass, it)

                } else {
                    requireView().findViewById<TextView>(R.id.password_corta).visibility =
                        View.VISIBLE
                }
            } else {
                requireView().findViewById<TextView>(R.id.email_non_valida).visibility =
                    View.VISIBLE
            }


        }

        // Both labels start hidden before any click, and statoComponenti(true) starts the form
        // enabled with the spinner hidden.
        requireView().findViewById<TextView>(R.id.password_corta).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.email_non_valida).visibility = View.GONE
        // Checked shows the password as plain text; unchecked masks it again.
        requireView().findViewById<CheckBox>(R.id.checkBox2).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<TextInputEditText>(R.id.password_register).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()

            } else {
                requireView().findViewById<TextInputEditText>(R.id.password_register).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
        }
        statoComponenti(true)
    }

    /**
     * Empty input returns false at once. Otherwise matches() requires the whole string, not just
     * part of it, to fit Android's email pattern.
     */
    private fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * True makes the email field, password field and button editable and hides the spinner. False
     * locks them and shows the spinner; the show-password checkbox is left alone.
     */
    private fun statoComponenti(stt: Boolean) {
        requireView().findViewById<TextInputEditText>(R.id.email_register).isEnabled = stt
        requireView().findViewById<Button>(R.id.create_acc_register).isEnabled = stt
        requireView().findViewById<TextInputEditText>(R.id.password_register).isEnabled = stt
        requireView().findViewById<ProgressBar>(R.id.register_progress).visibility =
            if (stt) View.GONE else View.VISIBLE
    }

    /**
     * A successful creation chains straight into log_in with the same credentials. A failure shows
     * the exception's message in an error dialog. The form is not locked while this request runs.
     */
    private fun createAccount(email: String, password: String, view: View) {


        FirebaseService.auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                // An answer that comes after the screen was left has no view to show it on.
                if (getView() == null) return@addOnCompleteListener
                if (task.isSuccessful) {
                    log_in(email, password, view)
                } else {
                    // If registration fails, display a message to the user.
                    GestioneErrori.dialogErrorMessage(
                        context!!,
                        "Registration failed",
                        task.exception?.localizedMessage
                    )
                }
            }
    }

    private fun log_in(email: String, password: String, view: View) {
        // The form is locked from here. The sign-in failure, missing-user and verified paths
        // unlock it below; the verification path unlocks it when its dialog is dismissed.
        statoComponenti(false)
        FirebaseService.auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener {
                if (getView() == null) return@addOnCompleteListener
                if (it.isSuccessful) {
                    // Stores the signed-in user in MainActivity's shared field, which the splash
                    // screen also reads to choose its route.
                    MainActivity.firebaseUser = FirebaseService.auth.currentUser
                    if (MainActivity.firebaseUser == null) {
                        GestioneErrori.dialogErrorMessage(
                            requireContext(),
                            "Authentication failed",
                            it.exception?.localizedMessage
                        )
                        statoComponenti(true)
                    } else {
                        // Only a verified address reaches the home screen; an unverified one gets
                        // a verification email instead.
                        if (MainActivity.firebaseUser!!.isEmailVerified) {
                            FirebaseService.writeToken()
                            Navigation.findNavController(view).navigate(R.id.register_to_home)
                            statoComponenti(true)
                        } else {
                            // Inside this listener, it refers to the email-sending result, not the
                            // outer sign-in task.
                            MainActivity.firebaseUser!!.sendEmailVerification()
                                .addOnCompleteListener {
                                    if (it.isSuccessful) {
                                        verifyMail(
                                            requireContext(),
                                            getString(R.string.verifica_email),
                                            getString(R.string.verifica_email_spiegazione)
                                        )
                                    } else {
                                        GestioneErrori.dialogErrorMessage(
                                            requireContext(),
                                            "Verification E-mail failed",
                                            it.exception?.localizedMessage
                                        )
                                    }
                                }
                        }
                    }
                } else {
                    // If sign in fails, display a message to the user.
                    GestioneErrori.dialogErrorMessage(
                        requireContext(),
                        "Authentication failed",
                        it.exception?.localizedMessage
                    )
                    statoComponenti(true)
                }
            }
    }

    private fun verifyMail(ctx: Context, titolo: String, messaggio: String) {
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(titolo)
        // The message is padded with blank lines above and below.
        builder.setMessage("\n$messaggio\n\n\n")
// Add the buttons
        builder.setPositiveButton("OK") { _, _ ->
        }
        val dialog = builder.create()
        // The dialog's button exists only once the dialog is shown, so its margins are set in the
        // show listener; setMargins takes pixel values.
        dialog.setOnShowListener {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(8, 8, 8, 8)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = params
        }
        // Dismissal asks the host to run registerLogOut and unlocks the form for another attempt.
        dialog.setOnDismissListener {
            listener?.registerLogOut()
            statoComponenti(true)
        }
        dialog.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching throw, so the listener is
        // never set to an unrelated context.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun registerLogOut()
    }
}
