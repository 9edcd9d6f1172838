/*
 * Lists the devices found by a scan in Liste.lista_sikuro_trovati and lets the user link one of
 * them by giving it a name. Tapping a row's chip opens a dialog with a text field. Confirming
 * renames that found entry, appends it to Liste.lista_sikuro_collegati and pops the navigation
 * back stack to leave the screen. Cancelling only closes the dialog and leaves both lists
 * unchanged.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip

class AdapterSikuroTrovati : RecyclerView.Adapter<AdapterSikuroTrovati.HolderSikuroTrovati>()  {

    override fun onBindViewHolder(holder: HolderSikuroTrovati, position: Int) {
        // The position is captured when the row is bound, so the dialog always works on the entry
        // at that index of the found list.
        holder.card?.setOnClickListener{v:View ->  showAlertDialogButtonClicked(v,position)}
        holder.testo?.text = holder.itemView.context.getString(R.string.sikuro)
        holder.testoOra?.text = Liste.lista_sikuro_trovati[position].nome
    }
    
    private fun showAlertDialogButtonClicked(v: View, posizione : Int) {

        // Create an alert builder
        val builder = AlertDialog.Builder(v.context)
        builder.setTitle(v.context.getString(R.string._collegamento_sikuro))
        builder.setMessage(v.context.getString(R.string._identificare_sikuro))

        //Creo una EditText
        val context = v.context
        // The field starts with the default device name and accepts plain text of at most 12
        // characters. Longer input, typed or pasted, is cut to that length by the filter.
        val input = EditText(context)
        //Imposto il testo default
        input.setText(v.context.getString(R.string.sikuro))
        //Centro il testo verticalmente e orizzontalmente
        input.gravity = Gravity.CENTER
        //Imposto il limite di caratteresse
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        //imposto il tipo di input (solo testo)
        input.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(input)
        ////Aggiungo tutti i listener per i pulsanti
        // add a button
        builder.setPositiveButton(android.R.string.ok
        ) { dialog, which ->
            dialog.cancel()
            // The object appended is the same one held in the found list, not a copy, so the new
            // name is seen through both lists.
            val sikuro : SikuroCollegato = Liste.lista_sikuro_trovati[posizione]
            sikuro.nome = input.text.toString()
            Liste.lista_sikuro_collegati.add(sikuro)
            // Popping the back stack returns from the scan screen as soon as a device is linked.
            Navigation.findNavController(v).popBackStack()
        }
        // add a button
        builder.setNegativeButton(android.R.string.cancel
        ) { dialog, which -> dialog.cancel() }
        // create and show the alert dialog
        val dialog = builder.create()
        // The buttons are fetched in the show listener because the dialog has built them by then.
        // The margins of 8 are in pixels, since setMargins takes pixel values.
        dialog.setOnShowListener {
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(8, 8, 8, 8)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).layoutParams = layoutParams
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).layoutParams = layoutParams
        }
        dialog.show()
    }

    override fun getItemCount(): Int {
        return Liste.lista_sikuro_trovati.size
    }

    /**
     * The fields are nullable because findViewById returns null when the inflated layout lacks a
     * view.
     */
    class HolderSikuroTrovati(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val card : Chip? = itemView.findViewById(R.id.add_sikuro_trovato_button)
        internal val testo : TextView? = itemView.findViewById(R.id.testo_sikuro_trovato)
        internal val testoOra : TextView? = itemView.findViewById(R.id.testo_ora)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * onCreateViewHolder ignores this value and inflates the same layout for every row, so the
     * distinct types only prevent views from being shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderSikuroTrovati {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.card_sikuro_trovato, parent, false)
        return HolderSikuroTrovati(v)
    }
}
