/*
 * Scans for Bluetooth LE advertisements whose manufacturer data match Costanti's pattern, and
 * reports the ones that belong to a linked device. The class acts as its own ScanCallback, and
 * inizio, scandevice and stopscan each run on a background coroutine. The first two turn Bluetooth
 * on before starting a low-power scan with the single filter built in init. Each result is reduced
 * to a four-byte identifier and matched against Liste.lista_sikuro_collegati, and a match reaches
 * the listener through onSikuroActivated. inizio also calls onStartScanInizio once its scan has
 * run for three seconds.
 */
package com.zallalor.electronics.sikuro

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BeaconBLE(context: Context,listener: ScansioneBLEListener) : ScanCallback() {
    private var listener: ScansioneBLEListener = listener
    private var btManager: BluetoothManager
    private val btSettings: ScanSettings
    private val filters: MutableList<ScanFilter> = ArrayList<ScanFilter>()
    private var btAdapter: BluetoothAdapter
    /**
     * This is assigned only when a scan is started. Calling stopscan before that throws inside its
     * try block, and the catch swallows the exception.
     */
    private lateinit var btScanner:BluetoothLeScanner

    init{
        btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        btAdapter = btManager.adapter
        filters.add(setScanFilter())

    }
    private fun setScanFilter(): ScanFilter {
        val builder = ScanFilter.Builder()
        // The filter passes only advertisements with manufacturer id 76 whose payload matches
        // Costanti.manufacturerData on the bits set in Costanti.manufacturerDataMask.
        builder.setManufacturerData(76, Costanti.manufacturerData, Costanti.manufacturerDataMask)
        return builder.build()
    }


    fun inizio( ) {
        GlobalScope.launch { // launch a new coroutine in background and continue
            toggleBLE(true)
            try {
                btScanner = btAdapter.bluetoothLeScanner
                btScanner.startScan(filters, btSettings, this@BeaconBLE)
                Thread.sleep(3000)
            } catch (ex: java.lang.Exception) {
            }
            // Also without a scan, so that Bluetooth's state is followed all the same and turning
            // it on starts one.
            listener.onStartScanInizio()
        }
    }

    fun scandevice() {
        GlobalScope.launch { // launch a new coroutine in background and continue
            toggleBLE(true)
            try {
                btScanner = btAdapter.bluetoothLeScanner
                btScanner.startScan(filters, btSettings, this@BeaconBLE)
            } catch (ex: java.lang.Exception) {
            }
        }
    }
    fun stopscan() {
        GlobalScope.launch {
           try {
               btScanner.stopScan(this@BeaconBLE)
           } catch (ex: java.lang.Exception) {
           }
       }
    }



    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the ones it
     * needs.
     */
    interface ScansioneBLEListener{
        fun onSikuroActivated(sikuro: SikuroCollegato){

        }
        fun onStartScanInizio(){}
    }
    private fun toggleBLE(stato:Boolean) {
    if (stato) {
        if (!btAdapter.isEnabled) {
            btAdapter.enable()
            // The loop spins until the adapter reports the requested state, so a scan starts only
            // after Bluetooth is actually on.
            while(!btAdapter.isEnabled){

            }
        }
    } else {
        if ( btAdapter.isEnabled) {
            btAdapter.disable()
            while(btAdapter.isEnabled){

            }

        }
    }


}

    override fun onScanResult(callbackType: Int, result: ScanResult?){
        super.onScanResult(callbackType, result)
        if(result != null) {
            if (result.scanRecord?.bytes != null) {

                // The raw record must hold at least 29 bytes, because getIdentificativo reads
                // indexes 25 to 28 and throws on a shorter array.
                val collegato = TrovaSikuro(getIdentificativo(result.scanRecord!!.bytes))
                if (collegato != null) {
                    listener.onSikuroActivated(collegato)
                }
            }
        }
    }
    /**
     * Returns the first linked device whose identifier matches, or null when none does, so later
     * entries with the same identifier are never reported.
     */
    private fun TrovaSikuro(identificativo : String) : SikuroCollegato? {
        for (collegato : SikuroCollegato in Liste.lista_sikuro_collegati){
            if (collegato.identificativo == identificativo){
                return collegato
            }
        }
        return null
    }
    private fun getIdentificativo(a : ByteArray) : String {
        // Each byte is written as a signed decimal and the four are joined with no separator. For
        // example, bytes 1, -2, 3 and 4 give "1-234".
        return a[25].toString() + a[26].toString() + a[27].toString() + a[28].toString()
    }
    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // A failed scan is restarted with the same filter and settings, but only after an internal
        // error or a lack of hardware resources: the other errors would fail the same way again.
        if (errorCode == SCAN_FAILED_INTERNAL_ERROR || errorCode == SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES)
            scandevice()
    }

}
