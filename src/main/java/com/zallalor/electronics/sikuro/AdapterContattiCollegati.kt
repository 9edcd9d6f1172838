/*
 * Displays the contacts linked to one entry of Liste.lista_sikuro_collegati as a RecyclerView
 * list, followed by one extra add card as the last row. getItemCount adds one to the list size and
 * getItemViewType returns the position itself, so onCreateViewHolder picks the add layout only for
 * the type equal to the current size. onBindViewHolder writes chip toggles, deletions and dialog
 * results straight back into that shared list. The add card reveals two more buttons: one opens a
 * dialog that appends a contact, the other navigates to a contacts screen.
 */
package com.zallalor.electronics.sikuro

import android.app.AlertDialog
import android.content.DialogInterface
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
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip

/**
 * numeroRubrica indexes Liste.lista_sikuro_collegati in every method, so it must stay a valid
 * index for as long as the adapter is used.
 */
class AdapterContattiCollegati(private val numeroRubrica: Int): RecyclerView.Adapter<AdapterContattiCollegati.HolderContattiCollegati>() {
    override fun onBindViewHolder(holder: HolderContattiCollegati, position: Int) {

        // With 3 contacts, positions 0 to 2 are contact cards and position 3, equal to the size,
        // is the add card.
        if(position==Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato.size){
            // stato is captured by the click listener below and lives only as long as this
            // binding; true means the two extra buttons are hidden, and every click flips it, so a
            // rebind starts hidden again.
            var stato = true
            holder.TestoAdd2?.visibility = View.GONE
            holder.TestoAdd3?.visibility = View.GONE
            holder.TestoAdd?.alpha = 1F
            holder.TestoAdd?.text = holder.itemView.context.getString(R.string.aggiungi_contatto)
            holder.TestoAdd?.setOnClickListener {
                if(stato) {
                    holder.TestoAdd.alpha = .5F
                    holder.TestoAdd2?.visibility = View.VISIBLE
                    holder.TestoAdd3?.visibility = View.VISIBLE
                } else {
                    holder.TestoAdd.alpha = 1F
                    holder.TestoAdd2?.visibility = View.GONE
                    holder.TestoAdd3?.visibility = View.GONE

                }
                stato = !stato
            }
            holder.TestoAdd2?.setOnClickListener {
                nuovoContattoPopUp(it)
                // After the menu was opened stato is false, so this simulated click takes the else
                // branch, hides both buttons and sets stato back to true.
                holder.TestoAdd?.performClick()
            }
            holder.TestoAdd3?.setOnClickListener {
                // The rubrica index travels to the contacts screen through the posizione argument.
                val contatti = RubricaDirections.rubricaToContatti()
                contatti.posizione = numeroRubrica
                Navigation.findNavController(it).navigate(contatti)
                holder.TestoAdd?.performClick()
            }
        } else{
            holder.Testo?.text = Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].nome
            // A reused holder may have disabled them for another contact.
            holder.Sms?.isEnabled = true
            holder.Noty?.isEnabled = true
            // An empty number shows a placeholder and disables the SMS chip; an empty address
            // below does the same for the notify chip.
            holder.TestoNumero?.text = if(Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].numero.isEmpty()) {
                holder.Sms?.isEnabled = false
                holder.itemView.context.resources.getString(R.string.numero_non_presente)
            } else Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].numero
            holder.TestoEmail?.text = if(Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].indirizzo.isEmpty()) {
                holder.Noty?.isEnabled = false
                holder.itemView.context.resources.getString(R.string.email_non_presente)
            } else Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].indirizzo
            holder.Delete?.setOnClickListener {
                // The index removed is the position captured when this row was bound.
                Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato.removeAt(position)
                notifyItemRemoved(position)
            }
            // The chips show the stored flags, and each click listener below copies the chip's new
            // checked state back into the contact at the bound position.
            holder.Noty?.isChecked = Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].notify
            holder.Sms?.isChecked = Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].sms
            holder.Sms?.setOnClickListener {
                Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].sms =
                    holder.Sms.isChecked
            }
            holder.Noty?.setOnClickListener {
                Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato[position].notify =
                    holder.Noty.isChecked
            }
            holder.Dettagli?.setOnClickListener {
                // Both the contact's position and the rubrica index are passed, so the details
                // screen can locate the same entry in the shared list.
                val contatto = RubricaDirections.rubrucaToDettagliContatto(position, numeroRubrica)
                Navigation.findNavController(it).navigate(contatto)
            }
        }
    }

    /**
     * Builds a dialog with name, phone and email fields stacked vertically; only the OK button
     * changes the list.
     */
    private fun nuovoContattoPopUp(view: View){
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(view.context.resources.getString(R.string.nuovo_contatto))
        builder.setMessage(view.context.resources.getString(R.string.testo_new_person))
        val name = EditText(view.context)
        name.gravity = Gravity.CENTER
        name.hint = view.context.resources.getString(R.string.nome)
        name.inputType = InputType.TYPE_CLASS_TEXT
        val number = EditText(view.context)
        number.gravity = Gravity.CENTER
        number.hint = view.context.resources.getString(R.string.numero)
        number.inputType = InputType.TYPE_CLASS_PHONE
        val email = EditText(view.context)
        email.gravity = Gravity.CENTER
        email.hint = view.context.resources.getString(R.string.e_mail_address)
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val layout = LinearLayout(view.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(name)
        layout.addView(number)
        layout.addView(email)
        builder.setView(layout)
        builder.setPositiveButton(view.context.resources.getString(android.R.string.ok)) {dialoginterface, _ ->
            val listaContatti = Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato
            // The sms and notify flags start on only when a number or an address was typed,
            // matching the chips bind disables for empty values.
            listaContatti.add(ContattoCollegato(name.text.toString(), number.text.toString(), email.text.toString(),number.text.toString().isNotEmpty(), email.text.toString().isNotEmpty()))
            // The new contact takes index size - 1, the position the add card held before, so that
            // row is reported as changed and the add card as inserted after it, at index size. With
            // 2 contacts the new one lands at 2 and the add card at 3.
            notifyItemChanged(Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato.size - 1)
            notifyItemInserted(listaContatti.size)
        }
        // The cancel handler is empty, so the dialog just closes and the list is left unchanged.
        builder.setNegativeButton(view.context.resources.getString(android.R.string.cancel)) { _, _ ->}
        builder.create().apply {
            // AlertDialog creates its buttons only when shown, so their layout params are set in
            // the show listener; setMargins takes pixels, and both buttons share one params
            // object.
            this.setOnShowListener {
                val param = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply { this.setMargins(8, 58, 8, 0)}
                getButton(DialogInterface.BUTTON_POSITIVE).layoutParams = param
                getButton(DialogInterface.BUTTON_NEGATIVE).layoutParams = param
            }
        }.show()

    }

    override fun getItemCount(): Int {
        return Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderContattiCollegati {
       return when (viewType) {
            // Since the view type is the position, a type equal to the current size means the last
            // row, the add card.
            Liste.lista_sikuro_collegati[numeroRubrica].lista_contatti_collegato.size -> HolderContattiCollegati(LayoutInflater.from(parent.context).inflate(
                R.layout.card_add_sikuro, parent, false))
            else-> HolderContattiCollegati(LayoutInflater.from(parent.context).inflate(
                R.layout.card_contatto_collegato, parent, false))
        }
    }

    /**
     * Each row's id is its position, so row 2 reports id 2.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * One holder class serves both layouts; findViewById returns null for ids missing from the
     * inflated layout, so a contact card has null add buttons and the add card has null contact
     * views, which is why bind uses safe calls.
     */
    class HolderContattiCollegati(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val TestoAdd = itemView.findViewById<MaterialButton>(R.id.add_material_button)
        internal val TestoAdd2 = itemView.findViewById<MaterialButton>(R.id.add_material_button2)
        internal val TestoAdd3 = itemView.findViewById<MaterialButton>(R.id.add_material_button3)
        internal val Testo = itemView.findViewById<TextView>(R.id.testo_contatto)
        internal val TestoNumero = itemView.findViewById<TextView>(R.id.testo_numero)
        internal val TestoEmail = itemView.findViewById<TextView>(R.id.testo_email)
        internal val Delete = itemView.findViewById<Chip>(R.id.elimina_btn)
        internal val Noty = itemView.findViewById<Chip>(R.id.notify_button)
        internal val Sms = itemView.findViewById<Chip>(R.id.sms_button)
        internal val Dettagli = itemView.findViewById<Chip>(R.id.detttagli_btn)
    }
}
