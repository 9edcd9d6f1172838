/*
 * Holds one discovered device's name, identifier, message text and linked contacts.
 */
package com.zallalor.electronics.sikuro

class SikuroCollegato(var nome:String,var identificativo:String,var testo_messaggio:String,var lista_contatti_collegato:MutableList<ContattoCollegato> = arrayListOf())
