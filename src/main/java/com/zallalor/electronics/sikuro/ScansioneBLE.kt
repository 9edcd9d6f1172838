/*
 * Runs a low-latency Bluetooth LE scan filtered on manufacturer data, with this object as its own
 * ScanCallback. It reports each device whose identifier is not already in Liste's found or
 * connected lists. scandevice turns the adapter on and starts the scan on a GlobalScope coroutine,
 * so it returns at once, and stopscan ends it. Each accepted result becomes a SikuroCollegato that
 * carries the help message loaded at construction.
 */
package com.zallalor.electronics.sikuro

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ScansioneBLE(context:Context,listener: ScansioneBLEListener): ScanCallback() {
    private var listener:ScansioneBLEListener
    private var btManager: BluetoothManager
    /**
     * Set only inside scandevice's coroutine; calling stopscan before then throws, and its empty
     * catch drops the error.
     */
    private lateinit var btScanner: BluetoothLeScanner
    private val btSettings: ScanSettings
    private var filters: MutableList<ScanFilter>
    private var btAdapter:BluetoothAdapter
    private lateinit var lista_sikuro:MutableList<BluetoothDevice>
    private var messaggio:String=""
    interface ScansioneBLEListener{
        fun onSikuroFound(sikuro: SikuroCollegato){}
    }
    init {
        this.listener = listener
        btManager=context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btSettings=ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        filters= arrayListOf<ScanFilter>()
        btAdapter=btManager.adapter
        messaggio=context.getString(R.string.messaggio_aiuto)
        // The list holds this one filter, built once here and reused by every scan.
        filters.add(setScanFilter())
    }
    private fun setScanFilter():ScanFilter{
        val builder=ScanFilter.Builder()
        // Passes only advertisements whose manufacturer data for id 0x4C match
        // Costanti.manufacturerData on the bits set in Costanti.manufacturerDataMask.
        builder.setManufacturerData(0x4C, Costanti.manufacturerData, Costanti.manufacturerDataMask) //Creo il filtro
        return builder.build()
    }
    fun scandevice(){
        lista_sikuro=arrayListOf<BluetoothDevice>()
        GlobalScope.launch {
            // Waits until the adapter reports enabled, so the scanner is fetched only once
            // Bluetooth is on.
            toggleBLE(true)
            try {
                btScanner=btAdapter.bluetoothLeScanner
                btScanner.startScan(filters,btSettings,this@ScansioneBLE)
            }
            catch (e:Exception){
            }
        }
    }

    fun stopscan(){
        GlobalScope.launch {
            try {
                btScanner.stopScan(this@ScansioneBLE)
            }
            catch (e:Exception){
            }
        }
    }

    private fun toggleBLE(stato:Boolean){
        if (stato){
            if (!btAdapter.isEnabled){
                btAdapter.enable()
                while (!btAdapter.isEnabled){

                }
            }
        }
        else{
            if (btAdapter.isEnabled){
                btAdapter.disable()
                while (btAdapter.isEnabled){

                }
            }
        }
    }
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)
        if (result!=null && result.scanRecord?.bytes!=null){
           val bytes=result.scanRecord!!.bytes
           if (ControlloSikuro(getIdentificativo(bytes))){
               // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy", so token 3 is the time of day
               // as HH:mm:ss.
               val time= Calendar.getInstance().time.toString().split(" ")
               listener.onSikuroFound(SikuroCollegato(nome = "Time: "+time[3], identificativo = getIdentificativo(result.scanRecord!!.bytes), testo_messaggio = messaggio,))
           }
        }
    }
    /**
     * Returns true only when the identifier matches no entry in either list, so a device already
     * found or connected is not reported again.
     */
    private fun ControlloSikuro(identificativo:String):Boolean{
        for (collegato in Liste.lista_sikuro_trovati){
            if (collegato.identificativo == identificativo){
                return false
            }
        }
        for (collegato in Liste.lista_sikuro_collegati){
            if (collegato.identificativo == identificativo){
                return false
            }
        }
        return true
    }
    /**
     * Joins the decimal values of the signed bytes at 25 to 28 of the raw record, so 12, -3, 0, 7
     * give "12-307". A record shorter than 29 bytes throws.
     */
    private fun getIdentificativo(a:ByteArray):String{
        return ""+a[25]+a[26]+a[27]+a[28]
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // Only an internal error or a lack of hardware resources can pass on a new start; the
        // other errors (already started, unsupported, refused, too frequent) would fail again.
        if (errorCode == SCAN_FAILED_INTERNAL_ERROR || errorCode == SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES)
            scandevice()//Inizia a fare lo scan normalmente da capo
    }

}
