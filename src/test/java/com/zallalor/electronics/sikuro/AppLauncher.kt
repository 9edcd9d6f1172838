package com.zallalor.electronics.sikuro

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity under Robolectric, each permission allowed, the main looper run until
 * the splash screen has moved on; prints the title bar and the texts on screen. Asserts nothing.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun avvia() {
        val activity = Avvio.avvia().get()
        if (Avvio.dialogo()?.isShowing == true) println("Dialogo: " + Avvio.testoDialogo())
        println("Titolo: " + Avvio.titolo(activity))
        val schermo = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.requireView()
        Avvio.testi(schermo).forEach { println("  " + it) }
    }
}
