/*
 * Holds one contact linked to an entry, with delivery flags.
 */
package com.zallalor.electronics.sikuro

class ContattoCollegato(
    var nome: String,
    var numero: String,
    var indirizzo: String,
    var sms: Boolean,
    var notify: Boolean,
    var attivo: Boolean = false
)
