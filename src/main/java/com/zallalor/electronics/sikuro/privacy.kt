/*
 * Shows the privacy text before registration. Accepting moves on to the registration screen, while
 * declining pops this screen off the back stack, back to the previous screen.
 */
package com.zallalor.electronics.sikuro

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

class privacy : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ScrollingMovementMethod lets the TextView scroll its own content without a ScrollView
        // around it.
        requireView().findViewById<TextView>(R.id.testo_privacy).movementMethod = ScrollingMovementMethod()

        requireView().findViewById<Button>(R.id.accetto_privacy).setOnClickListener {
            val action =
                R.id.privacy_to_register

            Navigation.findNavController(it).navigate(action)
        }
        requireView().findViewById<Button>(R.id.non_accetto_privacy).setOnClickListener {

            // This uses the fragment's root view rather than the clicked button. Either one finds
            // the same NavController.
            Navigation.findNavController(view).popBackStack()
        }
    }
}
