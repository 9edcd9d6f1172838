/*
 * Shows the found contacts in a list, narrows it by name as the user types, and on a tap links the
 * chosen contact to one entry of Liste.lista_sikuro_collegati before going back. The target entry
 * comes from the navigation argument posizione. lista always holds the currently shown copy, so a
 * tap index refers to the rows left by the last filter.
 */
package com.zallalor.electronics.sikuro

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs

class Contatti : Fragment() {

    private val args : ContattiArgs by navArgs()
    /**
     * Read from args in onViewCreated; the click handler needs it set and uses it as an index into
     * lista_sikuro_collegati.
     */
    private var posizione: Int? = null
    private var lista = mutableListOf<Map<String, String>>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_contatti, container, false)
    }

    // ###########################################################################################
    // QUANDO LA VISTA E' CREATA

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // AGGIORNO LA LISTA
        posizione = args.posizione
        // Works on a copy so filtering never removes entries from the shared list; every map must
        // carry both "First Line" and "Second Line" keys, or getValue throws.
        lista = Liste.lista_contatti_trovati.toMutableList()
        view.findViewById<ListView>(R.id.lista_dynamic).adapter = SimpleAdapter(
                context, lista, android.R.layout.simple_list_item_2,
                arrayOf("First Line", "Second Line"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        // Second Line is split on newline: the first part becomes numero and the second indirizzo,
        // with notify on only when indirizzo is non-empty. For example, "333 1234567\n" gives an
        // empty indirizzo and notify false.
        view.findViewById<ListView>(R.id.lista_dynamic).setOnItemClickListener { _, _, i, _ ->

            // SALVO IN MEMORIA IL CONTATTO
            val recapiti = lista[i].getValue("Second Line").split("\n")
            Liste.lista_sikuro_collegati[posizione!!].lista_contatti_collegato.add(
                ContattoCollegato(
                    nome = lista[i].getValue("First Line"),
                    numero = recapiti[0],
                    indirizzo = recapiti[1],
                    sms = true,
                    notify = recapiti[1].isNotEmpty()
                )
            )

            // NAVIGAZIONE
            Navigation.findNavController(view).popBackStack()
        }

        view.findViewById<EditText>(R.id.ricercaText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each change rebuilds lista from the full found list and keeps names containing the
            // text, both upper-cased, so "ros" matches "Rossi". Empty text keeps every entry, and
            // a null s reshows the previous lista.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s != null) {
                    val ricerca = s.toString().toUpperCase()
                    lista = Liste.lista_contatti_trovati.toMutableList()
                    lista.removeAll {
                        !it.getValue("First Line").toUpperCase().contains(ricerca)
                    }
                }
                view.findViewById<ListView>(R.id.lista_dynamic).adapter = SimpleAdapter(
                    context, lista, android.R.layout.simple_list_item_2,
                    arrayOf("First Line", "Second Line"), intArrayOf(android.R.id.text1, android.R.id.text2)
                )
            }
        })
    }
}
