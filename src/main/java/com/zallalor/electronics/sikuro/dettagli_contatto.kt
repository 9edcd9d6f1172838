/*
 * Shows one contact entry from the shared Liste.lista_sikuro_collegati data and lets the user edit
 * its e-mail address and phone number through two dialogs. onCreateView copies the two navigation
 * arguments into fields. onViewCreated then uses them to fill the text views and wire the two
 * chips. Each dialog prefills an EditText with the stored value. On OK it writes the text back
 * into the same list entry and refreshes the matching view, so the list and the screen stay in
 * step.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.DialogInterface.OnShowListener
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.google.android.material.chip.Chip

class dettagli_contatto : Fragment() {

    /**
     * The navArgs delegate resolves the generated args class lazily from the fragment's arguments
     * bundle. It is first read in onCreateView.
     */
    private val args by navArgs<dettagli_contattoArgs>()
    /**
     * Index of the contact inside lista_contatti_collegato. It stays null until onCreateView runs.
     */
    private var posizione: Int? = null
    /**
     * Index into Liste.lista_sikuro_collegati. When it is null, onViewCreated leaves the views
     * unfilled and both dialog methods return without showing anything.
     */
    private var numeroRubrica: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both values are copied before inflating, so onViewCreated and the dialog callbacks can
        // use plain fields.
        posizione = args.position
        numeroRubrica = args.numero
        return inflater.inflate(R.layout.fragment_dettagli_contatto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView succeeds here because onViewCreated runs only after the view returned by
        // onCreateView exists.
        requireView().findViewById<Chip>(R.id.modifica_btn).setOnClickListener {
            showAlertDialogButtonClicked()
        }

        requireView().findViewById<Chip>(R.id.modifica_btn2).setOnClickListener {
            showAlertDialogButtonClicked2()
        }

        // posizione is asserted non-null inside this block, so whenever numero is present the
        // position argument must be present too.
        numeroRubrica?.let { numero ->
            requireView().findViewById<TextView>(R.id.nome).text =  Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].nome
            requireView().findViewById<TextView>(R.id.numero).text =  Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].numero
            requireView().findViewById<TextView>(R.id.account).text =  Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].indirizzo
            // With the sms flag set, the explanation text is shown. Otherwise GONE removes the
            // view from layout entirely, leaving no empty gap.
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].sms) {
                requireView().findViewById<TextView>(R.id.sms).setText( R.string.sms_spiegazione)
                requireView().findViewById<TextView>(R.id.sms).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.sms).visibility = View.GONE
            }
            // Same rule as the sms view, driven by the notify flag.
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].notify) {
                requireView().findViewById<TextView>(R.id.notifiche).setText(R.string.notifiche_spiegazione)
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.GONE
            }
        }

    }

/**
 * Edits the address of the selected contact. The text is stored exactly as typed, so clearing the
 * field and pressing OK stores and shows an empty string.
 */
private fun showAlertDialogButtonClicked(){
    numeroRubrica?.let { numero ->

    // Create an alert builder
    val builder = AlertDialog.Builder(context)
    builder.setTitle(getString(R.string.edit_account))
    builder.setMessage(getString(R.string.edit_account_spiegazione))

    // text field holding the e-mail address
    val input: EditText =  EditText(context).apply {
        gravity = Gravity.CENTER
        hint=getString(R.string.e_mail_address)
        inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Prefilled with the current address, so pressing OK without edits writes back the same
        // value.
        setText(Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].indirizzo)
    }

        builder.setView(input)

        // add OK and Cancel buttons
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->

            Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].indirizzo = input.text.toString()
            // The list entry was updated just above, so this view mirrors the stored value.
            requireView().findViewById<TextView>(R.id.account).text =input.text.toString()
            // This dialog does not change the sms or notify flags, so these branches reapply the
            // same visibility that onViewCreated chose.
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].sms) {
                requireView().findViewById<TextView>(R.id.sms).setText( R.string.sms_spiegazione)
                requireView().findViewById<TextView>(R.id.sms).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.sms).visibility = View.GONE
            }
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].notify) {
                requireView().findViewById<TextView>(R.id.notifiche).setText(R.string.notifiche_spiegazione)
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.GONE
            }

        }
        // Cancel leaves both the list and the views untouched; the dialog still dismisses itself.
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            // Do nothing
        }
        // The dialog is created instead of shown so that the show listener can be attached before
        // it appears.
        val dialog = builder.create()

        // This will add spaces around the button in the dialog
        dialog.setOnShowListener(OnShowListener {
            // The buttons are only reachable through getButton once the dialog is showing, which
            // is why their layout is changed inside the show listener.
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes raw pixels, so the 8 is not scaled by screen density.
            layoutParams.setMargins(8, 8, 8, 8)

            // Obtenim el botó de confirmar i li donem el FAPL
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = layoutParams

            // Obtenim el botó de cancel·lar i li donem el FAPL
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams = layoutParams
        })
        // The dialog appears here; the edit takes effect only when its positive button is pressed.
        dialog.show()
    }
}
    /**
     * Works like the address dialog but edits the numero field and refreshes the numero view.
     */
    private fun showAlertDialogButtonClicked2(){
        numeroRubrica?.let { numero ->

        // Create an alert builder
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.edit_phone))
        builder.setMessage(getString(R.string.edit_phone_spiegazione))

        // text field holding the phone number
        val input: EditText =  EditText(context).apply {
            gravity = Gravity.CENTER
            hint=getString(R.string.numero)
            // Selects a phone-style keyboard for entering the number.
            inputType=InputType.TYPE_CLASS_PHONE
            setText(Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].numero)
        }

        builder.setView(input)

        // add OK and Cancel buttons
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->

            Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].numero = input.text.toString()
            // The stored number was set just above, so the view shows exactly what was saved,
            // including an empty string.
            requireView().findViewById<TextView>(R.id.numero).text =input.text.toString()
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].sms) {
                requireView().findViewById<TextView>(R.id.sms).setText( R.string.sms_spiegazione)
                requireView().findViewById<TextView>(R.id.sms).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.sms).visibility = View.GONE
            }
            if( Liste.lista_sikuro_collegati[numero].lista_contatti_collegato[posizione!!].notify) {
                requireView().findViewById<TextView>(R.id.notifiche).setText(R.string.notifiche_spiegazione)
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.notifiche).visibility = View.GONE
            }

        }
        // Cancel discards whatever was typed in the field.
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            // Do nothing
        }
        val dialog = builder.create()

        // This will add spaces around the button in the dialog
        dialog.setOnShowListener(OnShowListener {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Same raw-pixel margin as in the address dialog.
            layoutParams.setMargins(8, 8, 8, 8)

            // Obtenim el botó de confirmar i li donem el FAPL
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).layoutParams = layoutParams

            // Obtenim el botó de cancel·lar i li donem el FAPL
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).layoutParams = layoutParams
        })
        // Shows the phone dialog, whose OK handler performs the write-back.
        dialog.show()
        }
    }
}
