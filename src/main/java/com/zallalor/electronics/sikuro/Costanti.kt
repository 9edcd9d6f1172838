/*
 * Holds shared constant keys, a request code, a delay value, and a 23-byte data array with an
 * equally long mask whose last five bytes are zero.
 */
package com.zallalor.electronics.sikuro

object Costanti
{
    const val ACTION: String = "action"
    const val FROM_NOTIFICATION: String = "from notification"
    const val PACKAGE_ACTION: String = "com.example.zallalor.felicity_droid.action"
    const val RICHIESTA_GPS = 27
    const val DELAYED: Long = 15000

    // TIPO BEACON
    val manufacturerDataMask = byteArrayOf(1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0,0)
    val manufacturerData = byteArrayOf(2,21,117,-106,-6,39,75,-59,68,-85,-74,116,-86,-104,45,-117,-8,92,0,0,0,0,0)
}
