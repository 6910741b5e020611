/*
 * Local SQLite outbox of payment SMS. Rows start "queued"; SyncManager moves them to sent,
 * matched or failed with the server's note.
 */
package com.prinetec.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SmsStore private constructor(val context: Context) :
    SQLiteOpenHelper(context, "sms.db", null, 1) {

    data class Entry(
        val id: Long, val sender: String, val body: String, val receivedAt: Long,
        val state: String, val note: String?, val amount: Double, val trx: String?,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sms (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL, body TEXT NOT NULL, " +
                "received_at INTEGER NOT NULL, amount REAL NOT NULL, trx TEXT, state TEXT NOT NULL, note TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores a payment SMS as queued; false when the same SMS is already stored. */
    @Synchronized
    fun add(sender: String, body: String, receivedAt: Long, amount: Double, trx: String?): Boolean {
        val db = writableDatabase
        db.rawQuery("SELECT 1 FROM sms WHERE sender = ? AND body = ? LIMIT 1", arrayOf(sender, body)).use {
            if (it.moveToFirst()) return false
        }
        db.insert("sms", null, ContentValues().apply {
            put("sender", sender); put("body", body); put("received_at", receivedAt)
            put("amount", amount); put("trx", trx); put("state", "queued")
        })
        return true
    }

    fun countSince(ms: Long) = count("received_at >= ?", ms.toString())

    fun countState(state: String) = count("state = ?", state)

    fun countMatchedSince(ms: Long) = count("state = 'matched' AND received_at >= ?", ms.toString())

    fun recent(limit: Int = 200): List<Entry> = entries(null, null, "received_at DESC", limit)

    /** Queued rows, oldest first, for SyncManager. */
    fun queued(): List<Entry> = entries("state = ?", arrayOf("queued"), "received_at ASC", 500)

    fun setState(id: Long, state: String, note: String?) {
        writableDatabase.update("sms", ContentValues().apply { put("state", state); put("note", note) },
            "id = ?", arrayOf(id.toString()))
    }

    fun clearAll() {
        writableDatabase.delete("sms", null, null)
    }

    private fun count(where: String, arg: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM sms WHERE $where", arrayOf(arg)).use {
            it.moveToFirst(); it.getInt(0)
        }

    private fun entries(where: String?, args: Array<String>?, order: String, limit: Int): List<Entry> =
        readableDatabase.query("sms", null, where, args, null, null, order, limit.toString()).use { c ->
            val out = ArrayList<Entry>()
            while (c.moveToNext()) {
                out += Entry(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    sender = c.getString(c.getColumnIndexOrThrow("sender")),
                    body = c.getString(c.getColumnIndexOrThrow("body")),
                    receivedAt = c.getLong(c.getColumnIndexOrThrow("received_at")),
                    state = c.getString(c.getColumnIndexOrThrow("state")),
                    note = c.getString(c.getColumnIndexOrThrow("note")),
                    amount = c.getDouble(c.getColumnIndexOrThrow("amount")),
                    trx = c.getString(c.getColumnIndexOrThrow("trx")),
                )
            }
            out
        }

    companion object {
        @Volatile private var instance: SmsStore? = null

        /** One store per application context. */
        @Synchronized
        fun get(ctx: Context): SmsStore {
            val app = ctx.applicationContext
            return instance?.takeIf { it.context === app } ?: SmsStore(app).also { instance = it }
        }
    }
}
