package com.zalsanix.shipinluzhi

import org.json.JSONObject
import java.io.File

/** Reads and edits the backend stand-in's state (stubs/state), which .ci/run starts. */
object Stub {
    val dir = File("stubs/state")
    const val HOST = "127.0.0.1:8090"

    /** Starts a test from the committed data file, edited by [edit], with nothing kept. */
    fun reset(edit: (JSONObject) -> Unit = {}) {
        dir.listFiles()?.filter { it.name.endsWith(".jsonl") }?.forEach { it.delete() }
        data(JSONObject(File("stubs/data.json").readText()).also(edit))
    }

    fun data(j: JSONObject) = File(dir, "data.json").writeText(j.toString(2))
    fun data(): JSONObject = JSONObject(File(dir, "data.json").readText())
    fun edit(block: (JSONObject) -> Unit) = data(data().also(block))

    /** Court [court] of the first group. */
    fun court(j: JSONObject, court: Int): JSONObject =
        j.getJSONArray("groups").getJSONObject(0).getJSONObject("courts").getJSONObject(court.toString())

    fun kept(kind: String): List<JSONObject> =
        File(dir, "$kind.jsonl").takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }
            ?.map { JSONObject(it) } ?: emptyList()
}

/** A private field of the app's object, for what a test can't see on screen. */
fun Any.peek(name: String): Any? =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
