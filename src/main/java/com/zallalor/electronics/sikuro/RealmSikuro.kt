/*
 * Realm-stored linked device; identificativo links it to its contacts.
 */
package com.zallalor.electronics.sikuro

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class RealmSikuro: RealmObject() {

    var nome: String = ""
    var identificativo: String  = ""
    var testo_messaggio: String = ""

}
