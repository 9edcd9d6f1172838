/*
 * Shows the linked devices kept in Liste.lista_sikuro_collegati, followed by one extra row for
 * adding a device, so the row count is the list size plus one. Each position is its own view type,
 * so onCreateViewHolder picks the layout from the position alone. An empty list gives one
 * stand-alone add card. Otherwise, positions below the list size are device cards and the last one
 * is the add card. Both add cards navigate to the scan screen.
 */
package com.zallalor.electronics.sikuro

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip

class AdapterSikuroCollegati()  : RecyclerView.Adapter<AdapterSikuroCollegati.HolderSikuroCollegati>() {

    /**
     * The empty-list check must come first: with no devices, position 0 equals the list size and
     * would otherwise fall into the add-card branch, which expects a different layout.
     */
    override fun onBindViewHolder(holder: HolderSikuroCollegati, @SuppressLint("RecyclerView") position: Int) {
        if (Liste.lista_sikuro_collegati.size == 0){
            holder.tastoAddAlone?.setOnClickListener{v -> Navigation.findNavController(v).navigate(R.id.home_to_scansione)}
        } else if (position == Liste.lista_sikuro_collegati.size){
            holder.testoAdd2?.visibility = View.GONE
            holder.testoAdd3?.visibility = View.GONE
            holder.testoAdd?.text = holder.itemView.context.getString(R.string.aggiungi_sikuro)
            holder.testoAdd?.setOnClickListener{v -> Navigation.findNavController(v).navigate(R.id.home_to_scansione)}
        } else {
            holder.testo?.text = Liste.lista_sikuro_collegati[position].nome
            // The label is the resource string, a space and the contact count, so a device with
            // three linked contacts ends in " 3".
            holder.testoNumContatti?.text = holder.itemView.context.getString(R.string.contatti_collegati) + " " + Liste.lista_sikuro_collegati[position].lista_contatti_collegato.size
            holder.dettagli?.setOnClickListener{v ->
                val intent = HomeDirections.homeToRubrica()
                // The row position is passed as the navigation argument, so the next screen
                // identifies the device by its index in the shared list.
                intent.position = position
                Navigation.findNavController(v).navigate(intent)
            }
            holder.elimina?.setOnClickListener{
                // Only the removed position is notified, so the remaining device rows and the add
                // card shift up without rebinding the whole list.
                Liste.lista_sikuro_collegati.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return Liste.lista_sikuro_collegati.size + 1
    }

    /**
     * Every field is nullable because one holder class serves three layouts, and findViewById
     * returns null for any view that a layout lacks.
     */
    class HolderSikuroCollegati(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val testo : TextView? = itemView.findViewById(R.id.testo_sikuro_collegato)
        internal val testoNumContatti : TextView? = itemView.findViewById(R.id.testo_numero_contatti)
        internal val dettagli : Chip? = itemView.findViewById(R.id.dettagli_button)
        internal val elimina : Chip? = itemView.findViewById(R.id.elimina_button)
        internal val testoAdd : MaterialButton? = itemView.findViewById(R.id.add_material_button)
        internal val testoAdd2 : MaterialButton? = itemView.findViewById(R.id.add_material_button2)
        internal val testoAdd3 : MaterialButton? = itemView.findViewById(R.id.add_material_button3)
        internal val tastoAddAlone: MaterialButton? = itemView.findViewById(R.id.add_stand_alone_button)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * onCreateViewHolder reads this value back as the row position to choose which card to
     * inflate.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderSikuroCollegati {
        var v:View?
        if (Liste.lista_sikuro_collegati.size == 0){
            v = LayoutInflater.from(parent.context).inflate(R.layout.card_aggiungi_sikuro_stand_alone, parent, false)
            return HolderSikuroCollegati(v)
        } else {
            if (viewType != Liste.lista_sikuro_collegati.size){
                v = LayoutInflater.from(parent.context).inflate(R.layout.card_sikuro_collegato, parent, false)
                return HolderSikuroCollegati(v)
            } else {
                v = LayoutInflater.from(parent.context).inflate(R.layout.card_add_sikuro, parent, false)
                return HolderSikuroCollegati(v)
            }

        }
    }
}
