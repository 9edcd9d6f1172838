/*
 * Fragment for editing one linked device, chosen by the position navigation argument as an index
 * into Liste.lista_sikuro_collegati. onCreateView reads the index, and onViewCreated uses it to
 * build the contact list adapter and to fill the name and message fields. Edited text is written
 * back into the shared in-memory list only when a field loses focus, and it is stored only if
 * Liste.salvaVettore is called later.
 */
package com.zallalor.electronics.sikuro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

class Rubrica : Fragment() {

    private val args: RubricaArgs by navArgs()

    private lateinit var ListaAdapter: AdapterContattiCollegati

    /**
     * Set in onCreateView, which runs before onViewCreated reads it.
     */
    private var posizione: Int? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        posizione = args.position
        return inflater.inflate(R.layout.fragment_rubrica, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The views are set up only when posizione is non-null; otherwise the screen stays
        // unbound.
        posizione?.let { numeroRubrica ->

            ListaAdapter = AdapterContattiCollegati(numeroRubrica)
            view.findViewById<RecyclerView>(R.id.lista_contatti_collegati).adapter = ListaAdapter
            val recyclerLayout = LinearLayoutManager(context)
            recyclerLayout.orientation = RecyclerView.VERTICAL
            view.findViewById<RecyclerView>(R.id.lista_contatti_collegati).layoutManager = recyclerLayout

            // numeroRubrica must be a valid index into lista_sikuro_collegati, or this throws
            // IndexOutOfBoundsException.
            view.findViewById<TextInputEditText>(R.id.nome_text).setText(Liste.lista_sikuro_collegati[numeroRubrica].nome)
            view.findViewById<TextInputEditText>(R.id.nome_text).setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus) {
                    // Text is copied into the shared list only when focus leaves this field, not
                    // on each keystroke.
                    Liste.lista_sikuro_collegati[numeroRubrica].nome = view.findViewById<TextInputEditText>(R.id.nome_text).text.toString()
                }

            }

            view.findViewById<TextInputEditText>(R.id.messaggio_text).setText(Liste.lista_sikuro_collegati[numeroRubrica].testo_messaggio)
            view.findViewById<TextInputEditText>(R.id.messaggio_text).setOnFocusChangeListener { v, hasFocus ->
                if(!hasFocus) {
                    Liste.lista_sikuro_collegati[numeroRubrica].testo_messaggio = view.findViewById<TextInputEditText>(R.id.messaggio_text).text.toString()
                }
            }

        }

    }

}
