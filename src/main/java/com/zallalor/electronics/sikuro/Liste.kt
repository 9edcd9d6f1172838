/*
 * Keeps app-wide in-memory lists of linked devices and their contacts, and moves them to and from
 * a Realm database. caricaVettore rebuilds lista_sikuro_collegati from RealmSikuro rows and
 * attaches each RealmContatto whose identificativo matches a device. salvaVettore rewrites the
 * whole database from that list. Screens index into and edit the list in memory, so caricaVettore
 * must run before they read it, and edits reach storage only through salvaVettore. Both methods
 * catch every exception and return quietly, leaving whatever state they reached.
 */
package com.zallalor.electronics.sikuro

import io.realm.Realm

object Liste {
    var lista_sikuro_collegati: MutableList<SikuroCollegato> = ArrayList()
    var lista_sikuro_trovati: MutableList<SikuroCollegato> = ArrayList()
    var lista_contatti_trovati: MutableList<Map<String,String>> = ArrayList()

    fun caricaVettore(realm: Realm) {
        try {

            val dati = realm.where(RealmSikuro::class.java).findAll()
            // Cleared first so that a repeated load does not duplicate devices; each device is a
            // new object, so its contact list starts empty.
            lista_sikuro_collegati.clear()

            for(dato in dati) {

                lista_sikuro_collegati.add(SikuroCollegato(dato.nome, dato.identificativo, dato.testo_messaggio))

            }

            val contatti = realm.where(RealmContatto::class.java).findAll()

            for(contatto in contatti) {

                for(collegato in lista_sikuro_collegati) {

                    // A contact whose identificativo matches no device is dropped; if two devices
                    // share an identificativo, the contact is attached to both.
                    if(collegato.identificativo == contatto.identificativo) {

                        collegato.lista_contatti_collegato.add(ContattoCollegato(contatto.nome,contatto.numero, contatto.indirizzo ,contatto.sms, contatto.notify))

                    }

                }

            }

        }
        catch (e: Exception) {

        }

    }

    fun salvaVettore(realm: Realm) {
        try {
            realm.executeTransaction { realm ->
                realm.deleteAll()
                for(collegato in lista_sikuro_collegati) {

                    val sikuro = RealmSikuro()
                    sikuro.nome = collegato.nome
                    sikuro.identificativo = collegato.identificativo
                    sikuro.testo_messaggio = collegato.testo_messaggio
                    realm.copyToRealm(sikuro)

                    for(contattoCollegato in collegato.lista_contatti_collegato) {

                        val contatto = RealmContatto()
                        // The contact stores its device's identificativo, which is the key
                        // caricaVettore matches on to reattach it.
                        contatto.identificativo = collegato.identificativo
                        contatto.nome = contattoCollegato.nome
                        contatto.numero = contattoCollegato.numero
                        contatto.notify = contattoCollegato.notify
                        contatto.sms = contattoCollegato.sms
                        contatto.indirizzo = contattoCollegato.indirizzo
                        realm.copyToRealm(contatto)

                    }

                }
            }
        }
        catch (e: Exception) {

        }
    }


}
