/*
 * Mutable user record; every field but id is a nullable string, and id defaults to zero.
 */
package com.prilara.mobiporcu

class User {
    var id : Int  = 0
    var User : String? = null
    var User_code : String? = null
    var User_pwd : String? = null
    var Last_dbts : String? = null
    var Mac_baton : String? = null
    var EID_agrement : String? = null
}
