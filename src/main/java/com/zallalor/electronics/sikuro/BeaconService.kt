/*
 * Runs a foreground service that keeps a BLE scanner going and, when the scanner reports an
 * activated device, requests high-accuracy fused location fixes. The first fix with accuracy under
 * 50 m stops the updates and is sent to each linked contact not currently flagged active, by SMS
 * with a maps link and/or a Firestore update, depending on that contact's flags. The
 * notification's buttons send broadcasts that close the service, pause scanning or resume it, and
 * the Bluetooth switch pauses or resumes scanning too. onStartCommand must run first: it creates
 * the channel, goes foreground, registers the button receiver and builds BeaconFinder and
 * locationManager, which the other methods rely on.
 */
package com.zallalor.electronics.sikuro

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.util.Calendar
import java.util.HashMap

class BeaconService : Service(), BeaconBLE.ScansioneBLEListener {

    /**
     * Handles broadcasts from the buttons built by intentcreation, whose code arrives as a string
     * extra parsed back to Int. Code 3 stops the service, 2 stops scanning and reposts the
     * notification with a resume button, and 1 restarts scanning with a pause button. Reusing id 1
     * in startForeground replaces the notification in place. Missing extras throw, a non-numeric
     * code throws NumberFormatException, and other codes are ignored.
     */
    private val NotificheRicevitore: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extra = intent.extras!!
            when (extra.getString(Costanti.ACTION)?.toInt()) {
                3 -> {
                    chiudiServizio(context)
                }
                2 -> {
                    BeaconFinder.stopscan()
                    not = createNotification(true)
                    startForeground(1, not)
                }
                1 -> {
                    BeaconFinder.scandevice()
                    not = createNotification()
                    startForeground(1, not)
                }
            }
        }
    }

    /**
     * Stops scanning when the adapter turns off and restarts it when it turns on. Transitional
     * states and a missing extra, which reads as ERROR, have no effect.
     */
    private val BLESwitchStateReceiver:  BroadcastReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action!!
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        BeaconFinder.stopscan()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        BeaconFinder.scandevice()
                    }
                }
            }
        }
    }


    private fun closeNotification(notificationId: Int, mNotifyMgr: NotificationManager) {
        mNotifyMgr.cancel(notificationId)
    }

    /**
     * The notification currently used for the foreground state, replaced on each pause or resume.
     */
    var not: Notification? = null
    private var locationManager:  FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    /**
     * Assigned in onStartCommand; reading it earlier throws.
     */
    private lateinit var BeaconFinder: BeaconBLE

    /**
     * True while a location request runs and for 10 s after stopUpdate, so activations in that
     * window only replace sikuroAttivato without starting a new request.
     */
    private var updateAttivo:Boolean = false

    var sikuroAttivato: SikuroCollegato? = null
    /**
     * With no activated device, updates are stopped at once. Otherwise fixes with accuracy of 50 m
     * or worse are skipped and updates keep coming.
     */
    private val locationListener:LocationCallback =  object:LocationCallback() {
        override fun onLocationResult(location: LocationResult) {
            if (sikuroAttivato != null) {
                //se la precisione è entro i 50 metri
                if (location.lastLocation.accuracy < 50)
                {
                    //invio
                    stopUpdate()

                    // A contact flagged attivo is skipped, and the flag is cleared on the main
                    // thread after Costanti.DELAYED, so each contact gets at most one alert per
                    // window even across repeated activations.
                    for (contatto in sikuroAttivato!!.lista_contatti_collegato) {
                        if (!contatto.attivo)
                        {
                            var coordinate : String
                            if (location.lastLocation != null)
                                // For example latitude 45.1 and longitude 9.2 give "45.1,9.2",
                                // which becomes the q parameter of the maps link and the "luogo"
                                // field in Firestore.
                                coordinate = "${location.lastLocation.latitude},${location.lastLocation.longitude}"
                            else
                                coordinate=getString(R.string.position_not_available)
                            if (contatto.sms) sendSms(contatto.numero,"${sikuroAttivato!!.testo_messaggio}\n\nhttps://maps.google.com/?q=$coordinate")
                            if (contatto.notify) writeNotifica(contatto.indirizzo, coordinate, sikuroAttivato!!.testo_messaggio)
                            contatto.attivo = true
                            Handler(Looper.getMainLooper()).postDelayed({
                                contatto.attivo = false
                            }, Costanti.DELAYED)
                        }
                    }
                }
            }
            else {
                stopUpdate()
            }
        }
    }

    override fun onStartScanInizio() {
        super.onStartScanInizio()
        // Bluetooth state changes are only followed once the first scan has started or failed.
        registerReceiver(BLESwitchStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onSikuroActivated (sikuro: SikuroCollegato) {
        sikuroAttivato = sikuro
        if (!updateAttivo) {
            richiestaUpdate()
            Log.e ("notify", "Sikuro trovato")
        }
        super.onSikuroActivated(sikuro)
    }

    fun richiestaUpdate () {
        try {
            updateAttivo = true
            // The default intervals of LocationRequest apply, with only the priority raised to
            // high accuracy.
            mLocationRequest = LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            locationManager?.requestLocationUpdates(mLocationRequest,locationListener,null)
        }
        catch (e: Exception) {
            // Clearing the flag lets the next activation try again.
            updateAttivo = false
        }
    }

    /**
     * The callback is removed at once, but updateAttivo stays true for 10000 ms so activations
     * right after a send do not start a new request. Errors are swallowed.
     */
    fun stopUpdate () {
        try {
            locationManager?.removeLocationUpdates(locationListener)
            Handler(Looper.getMainLooper()).postDelayed({
                updateAttivo = false
            }, 10000)
        }
        catch (e: Exception) {
        }
    }

    /**
     * Does nothing when no user is signed in. update() sets the four fields on the document named
     * after the user's uid in "notify", so each alert overwrites the previous one, and Firestore
     * fails the update if that document does not exist. The completion result is not checked.
     */
    private fun writeNotifica (destinatario: String, link: String, messaggio: String) {
        var  person = FirebaseService.auth.currentUser
        if (person != null) {
            var calendario = Calendar.getInstance().time
            var data    = HashMap<String,String>()
            // Date.toString() of the current time, in the device's default time zone.
            data["ora"]             = "$calendario"
            data["luogo"]         = link
            data["messaggio"]       = messaggio
            data["destinatario"]     = destinatario
            FirebaseService.firestore.collection("notify").document(person.uid).update(data).addOnCompleteListener {
            }
        }

    }

    /**
     * Any exception, for example a SecurityException without the SMS permission, gives false.
     */
    private fun sendSms(phoneNo: String, msg: String):Boolean {
        try {
            val smsManager = SmsManager.getDefault()
            // No sent or delivery intents are given, so true only means the message was handed to
            // SmsManager.
            // A text longer than one SMS goes in as many parts as it needs.
            smsManager.sendMultipartTextMessage(phoneNo, null, smsManager.divideMessage(msg), null, null)
            return true
        } catch (e: Exception) {
            return false
        }
    }


    /**
     * The channel is created before the notification because on Android 8+ the builder refers to
     * its id. Going foreground comes before any other setup. If building the scanner or starting
     * it throws, the service stops itself. START_REDELIVER_INTENT has the system restart the
     * service with the last intent if it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        createNotificationChannel()
        not = createNotification()

        // From API 29 the location foreground-service type is passed, which lets the service keep
        // receiving location in the background.
        if (Build.VERSION.SDK_INT >= 29) {

            not?.run {
                startForeground(
                    1,
                    this,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            }
        } else {
            startForeground(
                1,
                not
            )
        }


        val filter = IntentFilter(Costanti.PACKAGE_ACTION)
        // Not exported, so only broadcasts from this app arrive, matching the setPackage call in
        // intentcreation.
        ContextCompat.registerReceiver(this, NotificheRicevitore, filter, ContextCompat.RECEIVER_NOT_EXPORTED)


        try {
            // The service is both context and listener, so scan events come back to
            // onStartScanInizio and onSikuroActivated.
            BeaconFinder = BeaconBLE(this,this)
            BeaconFinder.inizio()
            locationManager =  LocationServices.getFusedLocationProviderClient(this)
        }
        catch(e:Exception) {
            stopSelf()
        }

        return START_REDELIVER_INTENT
    }

    /**
     * All cleanup sits in one try, so a step that throws skips the ones after it.
     * BLESwitchStateReceiver is registered only once a scan has started, so unregistering it can
     * throw IllegalArgumentException. That call comes last, so the earlier cleanup has already
     * run.
     */
    override fun onDestroy() {
        try {
            val mNotifyMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            closeNotification(1, mNotifyMgr)
            locationManager?.removeLocationUpdates(locationListener)
            // The scanner is missing when building it failed in onStartCommand.
            if (::BeaconFinder.isInitialized) BeaconFinder.stopscan()
            unregisterReceiver(NotificheRicevitore)
            unregisterReceiver(BLESwitchStateReceiver)
        }
        catch (e:Exception) {

        }
    }

    /**
     * stop true means paused: a resume button and a determinate bar at 0. Otherwise a pause button
     * and an indeterminate bar are shown. The close button is always present. Secret visibility
     * hides the notification on the lock screen.
     */
    private fun createNotification(stop: Boolean= false): Notification? {

        val action = NotificationCompat.Action( R.drawable.ic_delete_black_24dp , getString(R.string._chiudi), intentcreation(3))
        val actionRiprendi = if (stop)
            NotificationCompat.Action( R.drawable.ic_play_arrow_black_24dp , getString(R.string._riprendi), intentcreation(1))
        else
            NotificationCompat.Action( R.drawable.ic_pause_black_24dp , getString(R.string._pausa), intentcreation(2))

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.putExtra(Costanti.FROM_NOTIFICATION, true)
        // Tapping opens MainActivity with the FROM_NOTIFICATION extra. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val icon = BitmapFactory.decodeResource(
            this.resources,
            R.drawable.icona_grande_sikuro
        )
        // On Android 8+ the id "channel" must match the one in createNotificationChannel.
        val mBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationCompat.Builder(this, "channel")
        else
            NotificationCompat.Builder(this)
        if (stop)
            mBuilder.setProgress(100, 0, false)
        else mBuilder.setProgress(0, 0, true)

        return mBuilder.setSmallIcon(R.drawable.ic_icon_sikuro)
            .setContentTitle(getString(R.string.sikuro))
            .setContentText(getString(R.string.never_alone_anymore))
            .setLargeIcon(icon)
            .setContentIntent(pendingIntent)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .addAction(action)
            .addAction(actionRiprendi)
            .build()
    }

    /**
     * Intents differing only in extras count as the same PendingIntent, so the request code
     * carries the difference: actions 1, 2 and 3 get 12346, 12347 and 12348. With one shared code,
     * FLAG_UPDATE_CURRENT would give every button the last extra written.
     */
    private fun intentcreation(action: Int): PendingIntent {
        val intent = Intent()
        intent.action = Costanti.PACKAGE_ACTION
        intent.setPackage(packageName)
        intent.putExtra(Costanti.ACTION, "$action")
        return PendingIntent.getBroadcast(this, 12345 + action, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }


    /**
     * Creates Notification Channel. This is required in Android O+
     * to display notifications.
     */
    private fun createNotificationChannel() {
        // Creating a channel with an existing id only updates its name and description. Low
        // importance means no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "channel"
            val name: CharSequence = getString(R.string.app_name)
            val description = getString(R.string.never_alone_anymore)
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(mChannel)
        }
    }

    companion object {

        /**
         * Stopping any running instance first makes the start go through onStartCommand with fresh
         * setup. On Android 8+ startForegroundService requires a prompt startForeground call,
         * which onStartCommand makes first.
         */
        private fun apriServizio (context:Context) {
            val serviceChiusura = Intent(context, BeaconService::class.java)
            context.stopService(serviceChiusura)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //pre android 8.0 e successivi
                context.startForegroundService(serviceChiusura)
            else context.startService(serviceChiusura)
        }


        /**
         * Starts the service only when device location settings already allow high accuracy. A
         * resolvable failure shows the system dialog to the Activity, and any other failure is
         * ignored.
         */
        fun apriServizioGps(context: Context ) {

            GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build().connect()

            //Initiliaze the location profiles
            val mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            val mLocationSettingsRequestBuilder = LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)

            //checks whether the GPS location is turned on in phone
            val  settingsClient = LocationServices.getSettingsClient(context)
            val task = settingsClient.checkLocationSettings(mLocationSettingsRequestBuilder.build())

            task.addOnSuccessListener { locationSettingsResponse ->
                apriServizio(context)
            }

            task.addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {

                        // Show the dialog by calling startResolutionForResult().
                        // The result comes back to the calling Activity with Costanti.RICHIESTA_GPS.
                        // The service is not started from here. If the context is not an Activity,
                        // the cast fails and is swallowed.
                        e.startResolutionForResult(
                            context as Activity,
                            Costanti.RICHIESTA_GPS
                        )
                    } catch (sendEx: Exception) {
                        // Ignore the error.
                    }

                }
            }


        }

        /**
         * The notification's close button also reaches this, and stopService leads to onDestroy's
         * cleanup.
         */
        fun chiudiServizio (context:Context) {
            val serviceChiusura = Intent(context, BeaconService::class.java)
            context.stopService(serviceChiusura)
        }
    }


}
