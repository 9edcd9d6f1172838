/*
 * Runs the sign-in screen: it reads the email and password, signs in through FirebaseService.auth
 * and, once the email is verified, moves to the home screen. While a request is pending,
 * statoComponenti(false) locks the inputs and shows the progress bar, and each outcome unlocks
 * them again. A user who signs in with an unverified email causes the host's loginLogOut to be
 * called. The screen also has a link to the privacy screen, a show-password checkbox and a
 * password-reset dialog. The hosting Context must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import android.os.Bundle

class log_in : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach. It is used only to call loginLogOut when the email
     * is not verified.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_log_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The create_register button starts sign-in. It passes the clicked view on so that log_in
        // can find the NavController from that view later.
        requireView().findViewById<Button>(R.id.create_register).setOnClickListener {
            // The field text is read at click time and passed on without any local validation, so
            // empty fields go straight to the sign-in call.
            val email = requireView().findViewById<TextInputEditText>(R.id.email_log_in).text.toString()
            val password =
                requireView().findViewById<TextInputEditText>(R.id.password_log_in).text.toString()
            log_in(email, password, it)
        }

        //clickListener create_log_in
        requireView().findViewById<Button>(R.id.create_log_in).setOnClickListener {

            // The create_log_in button does not sign in; it goes to the privacy screen, whose
            // accept button then leads on to registration.
            val action = R.id.log_in_to_privacy

            Navigation.findNavController(it).navigate(action)
        }

        //clickListener CheckBox
        requireView().findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { _, isChecked ->
            val visualizzaPassword = requireView().findViewById<TextInputEditText>(
                R.id.password_log_in
            )
            // Mostra il testo inserito
            if (isChecked) {
                // Only the displayed form of the text changes. The typed characters stay in the
                // field whichever method is set.
                visualizzaPassword?.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                // Nasconde il testo inserito
                visualizzaPassword?.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        //clickListener TextView password dimenticata
        requireView().findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            // The reset dialog builds its input field in code instead of inflating a layout, so it
            // only exists while this dialog is open.
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Reset password")
            val message =
                "\nInserire l'account di cui si é persa la password. Riceverete una e-mail con le istruzioni da seguire.\n"
            builder.setMessage(message)

            val input = EditText(context)
            input.gravity = Gravity.CENTER
            input.hint = "E-mail address"
            // The email variation asks the keyboard for an address layout. It does not check that
            // the text is a valid address.
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            builder.setView(input)

            // Imposta il pulsante "Ok"
            builder.setPositiveButton("Ok") { _, _ ->
                // Recupera l'indirizzo e-mail inserito dall'utente
                val emailAddress = input.text.toString()

                // Invia la richiesta di reimpostazione della password
                val auth = FirebaseAuth.getInstance()
                // Whatever was typed is sent as it is, including an empty string. On failure, the
                // toast adds the exception's localized message, if there is one.
                auth.sendPasswordResetEmail(emailAddress)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Toast.makeText(
                                context,
                                "E-mail inviata",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                context,
                                "E-mail non inviata, ${task.exception?.localizedMessage}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
            }

            // Imposta il pulsante "Annulla"
            builder.setNegativeButton("Annulla") { _, _ ->
            }

            // Crea e mostra il dialog di conferma
            val dialog = builder.create()

            // The margins are set in the show listener because AlertDialog.getButton returns its
            // buttons only once the dialog has been created and shown. The value 8 is in raw
            // pixels, not dp.
            dialog.setOnShowListener {

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(8, 8, 8, 8)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).layoutParams = params
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).layoutParams = params

            }

            dialog.show()
        }

        // The screen starts unlocked with the progress bar hidden.
        statoComponenti(true)
    }

    /**
     * false disables both buttons, both fields and the forgot-password link, and shows the
     * progress bar. true restores them and hides the bar.
     */
    private fun statoComponenti (value : Boolean) {
        //evita clickListener multipli
        requireView().findViewById<Button>(R.id.create_log_in).isEnabled = value
        requireView().findViewById<Button>(R.id.create_register).isEnabled = value
        requireView().findViewById<TextInputEditText>(R.id.email_log_in).isEnabled = value
        requireView().findViewById<TextInputEditText>(R.id.password_log_in).isEnabled = value
        requireView().findViewById<TextView>(R.id.forgot_password).isEnabled = value
        requireView().findViewById<ProgressBar>(R.id.log_in_progress).visibility =
            if (value)
                View.GONE
            else
                View.VISIBLE
    }

    /**
     * Locks the screen, then signs in asynchronously. Every completion branch that still has a
     * view unlocks the screen again, so each attempt ends in either navigation or an error dialog.
     */
    private fun log_in(email: String, password: String, view : View) {

        statoComponenti(false)

        FirebaseService.auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                // An answer that comes after the screen was left has no view to show it on.
                if (getView() == null) return@addOnCompleteListener
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information

                    MainActivity.firebaseUser = FirebaseService.auth.currentUser
                    // A task that succeeds but leaves no current user is handled like a failed
                    // sign-in.
                    if (MainActivity.firebaseUser == null) {
                        statoComponenti(true)
                        GestioneErrori.dialogErrorMessage(
                            requireContext(),
                            "Authentication failed",
                            task.exception?.localizedMessage
                        )
                    } else {
                        // l'email è verificata?
                        if (MainActivity.firebaseUser!!.isEmailVerified) {
                            //email verificata
                            FirebaseService.writeToken()

                            val action =
                                R.id.log_in_to_home

                            // The view passed in from the click is used to find the NavController.
                            Navigation.findNavController(view).navigate(action)

                            statoComponenti(true)
                        } else {
                            //email non verificata
                            listener?.loginLogOut()
                            statoComponenti(true)
                            GestioneErrori.dialogErrorMessage(
                                requireContext(),
                                "E-mail not verified",
                                "Varify your e-mail before log in"
                            )
                        }
                    }
                } else {
                    statoComponenti(true)
                    GestioneErrori.dialogErrorMessage(
                        requireContext(),
                        "Authentication failed",
                        task.exception?.localizedMessage
                    )
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface. If it does not, a RuntimeException is thrown at
        // attach time, before any view exists.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference; a late completion callback finds no view and returns before
        // it would call loginLogOut.
        listener = null
    }

    /**
     * Implemented by the hosting Context. loginLogOut is called only when a signed-in user's email
     * is not verified.
     */
    interface OnFragmentInteractionListener {
        fun loginLogOut()
    }

}
