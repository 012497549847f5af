/*
 * Stand-in for the farm server that MobiPorcu synchronises with through MbprcuClass
 * (verif_user.asp, check_synchro.asp, synchro.asp), on the JDK's HTTP server with Gson. It loads a
 * small farm from a JSON file (stubs/farm.json), keeps what the app sends in memory while it runs and
 * computes each answer from its data and the request. Every record carries "dbts", the value of the
 * farm's change counter at its last change; the Last_dbts it gives the app is that counter.
 * Started by the tests in-process, or alone: mvn test-compile antrun:run@stand-in -Dfarm.port=8080
 */
package com.prilara.mobiporcu.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class FarmServer(port: Int = 0, dataFile: String = "stubs/farm.json") {
    /** The farm as loaded, then as changed by what the app sends. */
    val farm: JsonObject = JsonParser.parseString(File(dataFile).readText()).asJsonObject
    private val sets = listOf("animals", "evts", "boucles", "lieux", "parente", "formules", "alertes")
    /** The change counter: the Last_dbts it answers. */
    var dbts = (sets + "users").flatMap { list(it) }.maxOf { it["dbts"].asLong }
        private set
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        route("/verif_user.asp") { q, user ->
            if (user != null && user["User_pwd"].asString == q["pwd"]) 200 to gson.toJson(user["User"].asString)
            else 401 to "Code utilisateur ou mot de passe incorrect"
        }
        route("/check_synchro.asp") { q, user ->
            if (user == null) return@route 403 to "Utilisateur inconnu"
            val since = q["last_dbts"]?.toLongOrNull() ?: 0
            val changes = result(user, since)
            val changed = user["dbts"].asLong > since || sets.any { changes[it].asJsonArray.size() > 0 }
            200 to gson.toJson(if (changed) "NEED_TO_UPDATE" else "ALREADY_UP_TO_DATE")
        }
        route("/synchro.asp") { q, user ->
            if (user == null) return@route 403 to "Utilisateur inconnu"
            val sent = JsonParser.parseString(q["synchro_json"] ?: "{}").asJsonObject
            if (listOf("animals", "evts", "formules").any { sent[it]?.asJsonArray?.size() ?: 0 > 0 }) dbts++
            store(sent, "animals") { listOf(it["NID"]) }
            store(sent, "evts") { listOf(it["NID"], it["ID_Type_evt"], it["Date_evt"]) }
            store(sent, "formules") { listOf(it["Formule"]) }
            200 to gson.toJson(result(user, q["last_dbts"]?.toLongOrNull() ?: 0))
        }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    fun list(set: String): List<JsonObject> = farm[set].asJsonArray.map { it.asJsonObject }

    /** Reads the query and the form body into one map, finds the user named by user_code, answers. */
    private fun route(path: String, answer: (Map<String, String>, JsonObject?) -> Pair<Int, String>) {
        server.createContext(path) { ex ->
            val (code, text) = try {
                val q = ((ex.requestURI.rawQuery ?: "") + "&" + ex.requestBody.reader().readText()).split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                answer(q, list("users").firstOrNull { it["User_code"].asString == q["user_code"] })
            } catch (e: Exception) {
                500 to e.toString()
            }
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    /** Keeps each record sent, in place of the one with the same key, stamped with the counter. */
    private fun store(sent: JsonObject, set: String, key: (JsonObject) -> List<Any?>) {
        val records = farm[set].asJsonArray
        sent[set]?.asJsonArray?.forEach { e ->
            val rec = e.asJsonObject.deepCopy().apply { addProperty("dbts", dbts) }
            records.firstOrNull { key(it.asJsonObject) == key(rec) }?.let { records.remove(it) }
            records.add(rec)
        }
    }

    /** What changed since `since`, in the shape of the app's SynchroResult. */
    private fun result(user: JsonObject, since: Long): JsonObject {
        val animals = list("animals")
        return JsonObject().apply {
            add("animals", newer("animals", since))
            add("evts", newer("evts", since))
            // Free tag numbers: those no animal wears yet
            add("boucles", newer("boucles", since) { b -> animals.none { it["NID"] == b["NID"] } })
            add("lieux", newer("lieux", since) { l ->
                l.addProperty("Total", animals.count { it["ID_Lieu"] == l["ID_Lieu"] && it["Mort"]?.asInt == 0 }); true })
            add("parente", newer("parente", since) { p ->
                p.add("WkID_Verrat", animals.firstOrNull { it["NID"] == p["NID_Verrat"] }?.get("WkID")); true })
            add("formules", newer("formules", since))
            add("alertes", JsonArray().also { a ->
                newer("alertes", since) { it["User_code"] == user["User_code"] }.forEach { a.add(it.asJsonObject["Texte"]) } })
            add("alertes_wbprc", JsonArray())
            add("user", user.deepCopy().apply { remove("dbts"); addProperty("Last_dbts", dbts.toString()) })
        }
    }

    private fun newer(set: String, since: Long, keep: (JsonObject) -> Boolean = { true }) = JsonArray().also { out ->
        list(set).filter { it["dbts"].asLong > since }.map { it.deepCopy().apply { remove("dbts") } }.filter(keep).forEach { out.add(it) }
    }
}

fun main(args: Array<String>) {
    val farm = FarmServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "stubs/farm.json")
    farm.start()
    println("Stand-in farm server on http://127.0.0.1:${farm.port}/ - users: " +
        farm.list("users").joinToString { "${it["User_code"].asString}/${it["User_pwd"].asString}" })
}
