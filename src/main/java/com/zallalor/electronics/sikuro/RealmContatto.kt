/*
 * Realm-stored contact, linked to its device only by a matching identificativo string.
 */
package com.zallalor.electronics.sikuro

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class RealmContatto : RealmObject() {

    var indirizzo: String = ""
    var nome: String = ""
    var numero: String = ""
    var sms: Boolean = false
    var notify: Boolean = false
    var identificativo: String = ""

}
