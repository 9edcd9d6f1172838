/*
 * Inflates the home layout and, once its view exists, gives the RecyclerView
 * lista_sikuro_collegati_view a vertical LinearLayoutManager and a new AdapterSikuroCollegati.
 */
package com.zallalor.electronics.sikuro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Home screen: the paired devices of Liste.lista_sikuro_collegati, shown by AdapterSikuroCollegati.
 */
class Home : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerViewLayoutManager = LinearLayoutManager(context)
        recyclerViewLayoutManager.orientation = RecyclerView.VERTICAL
        view.findViewById<RecyclerView>(R.id.lista_sikuro_collegati_view).layoutManager = recyclerViewLayoutManager
        // A new adapter is made on each view creation, so coming back to this fragment rebuilds
        // the list from scratch.
        view.findViewById<RecyclerView>(R.id.lista_sikuro_collegati_view).adapter = AdapterSikuroCollegati()
    }
}
