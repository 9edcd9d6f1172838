/*
 * Fragment listing the devices that ScansioneBLE reports during a scan. onViewCreated empties
 * Liste.lista_sikuro_trovati, sets up the adapter and creates the scanner. onResume starts
 * scanning and onPause stops it, after first telling the host through onHideScansione. Each device
 * found is appended to the shared list, and the adapter is then fully refreshed. The host context
 * must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.zallalor.electronics.sikuro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A simple [Fragment] subclass.
 * */
class Scansione : Fragment(), ScansioneBLE.ScansioneBLEListener {

    private lateinit var ScanBLE: ScansioneBLE
    private lateinit var ListaAdapter: AdapterSikuroTrovati

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scansione, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Emptied so that the list holds only devices found since this view was created.
        Liste.lista_sikuro_trovati.clear()

        // The adapter is built before the scanner exists, so ListaAdapter is set before any
        // onSikuroFound callback can use it.
        initList()

        // Created here because onViewCreated precedes onResume, so this lateinit field is set
        // before scandevice is called.
        ScanBLE = ScansioneBLE(context!!, this)

    }

    override fun onSikuroFound(sikuro: SikuroCollegato) {
        super.onSikuroFound(sikuro)
        // The placeholder image is hidden once a device is found.
        view!!.findViewById<ImageView>(R.id.place_holder).visibility = View.GONE
        // Nothing here checks for duplicates, so the same device reported twice is listed twice.
        Liste.lista_sikuro_trovati.add(sikuro)
        // The whole list is redrawn rather than just the new row.
        ListaAdapter.notifyDataSetChanged()
    }

    private fun initList() {
        ListaAdapter = AdapterSikuroTrovati()
        view!!.findViewById<RecyclerView>(R.id.lista_sikuro_trovati_view).adapter = ListaAdapter
        val recyclerViewLayoutManager = LinearLayoutManager(context)
        recyclerViewLayoutManager.orientation = RecyclerView.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.lista_sikuro_trovati_view).layoutManager = recyclerViewLayoutManager
    }

    override fun onResume() {
        super.onResume()
        ScanBLE.scandevice()
    }

    override fun onPause() {
        super.onPause()
        // The host is notified before scanning stops.
        listener?.onHideScansione()
        ScanBLE.stopscan()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails at attach time, so a host without this interface never reaches onPause with a
            // null listener by mistake.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The reference is dropped so the fragment does not keep the detached host alive.
        listener = null
    }

    interface OnFragmentInteractionListener {

        fun onHideScansione()

    }

}
