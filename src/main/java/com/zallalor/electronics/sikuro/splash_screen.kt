/*
 * Splash screen that waits for MainActivity.inizializzato, first checking 500 ms after its view is
 * created. It then goes to the login screen when MainActivity.firebaseUser is null, or to home
 * otherwise. One handler and one runnable are shared by onViewCreated, the runnable's own
 * re-posting and onDestroyView's cancellation.
 */
package com.zallalor.electronics.sikuro

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

class splash_screen : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handler.postDelayed(first_shot, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A check still pending would find no view; a new view starts its own.
        handler.removeCallbacks(first_shot)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }
    /**
     * Created without a Looper argument, it posts to the looper of the thread that constructs the
     * fragment.
     */
    private val handler = Handler()
    // Polls every 500 ms until initialisation is done, then navigates
    private val first_shot: Runnable = object : Runnable {
        override fun run() {

            if (MainActivity.inizializzato) {
                // A null user means no signed-in session, so the route goes to login.
                if (MainActivity.firebaseUser == null) {
                    Navigation.findNavController(requireView()).navigate(R.id.splash_to_log)
                } else {
                    Navigation.findNavController(requireView()).navigate(R.id.splash_to_home)
                }
            } else {
                handler.postDelayed(this, 500)
            }
        }
    }

}
