package com.syvivio.kiosk

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Persistent, transactional storage for the kiosk configuration.
 *
 *  - writes run inside a transaction;
 *  - the `config` table holds the current document in row 1;
 *  - the `history` table keeps prior versions, newest first, which [ConfigManager]
 *    walks as a recovery chain when the current document is unreadable.
 */
class ConfigStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CONFIG (
                id           INTEGER PRIMARY KEY,
                document     TEXT    NOT NULL,
                schema_version INTEGER NOT NULL,
                updated_at   INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE $TABLE_HISTORY (
                id         INTEGER PRIMARY KEY AUTOINCREMENT,
                document   TEXT    NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Only logs; no table is altered when DB_VERSION changes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(TAG, "Migrating config store from v$oldVersion to v$newVersion")
    }

    /**
     * Keeps the existing data instead of failing the downgrade, which is
     * SQLiteOpenHelper's default behavior.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.w(TAG, "Config store downgrade v$oldVersion -> v$newVersion; keeping existing data")
    }

    /** The current configuration document, or null if nothing is stored yet. */
    fun load(): String? {
        val db = readableDatabase
        // save() only ever writes id 1, so this yields at most one row.
        db.query(TABLE_CONFIG, arrayOf("document"), "id = 1", null, null, null, null).use { c ->
            if (c.moveToFirst()) return c.getString(0)
        }
        return null
    }

    /** Store a new configuration, archiving the previous one to history. */
    fun save(document: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()

            // Archive the version we're about to replace (skip no-op rewrites).
            val previous = load()
            // Rewriting an identical document adds no history entry and cannot push real versions
            // out.
            if (previous != null && previous != document) {
                db.insert(TABLE_HISTORY, null, ContentValues().apply {
                    put("document", previous)
                    put("updated_at", now)
                })
                // Trim to the most recent HISTORY_LIMIT entries.
                db.execSQL(
                    "DELETE FROM $TABLE_HISTORY WHERE id NOT IN " +
                        "(SELECT id FROM $TABLE_HISTORY ORDER BY id DESC LIMIT $HISTORY_LIMIT)"
                )
            }

            // The fixed id 1 plus CONFLICT_REPLACE makes the first save an insert and every later
            // save an overwrite.
            db.insertWithOnConflict(
                TABLE_CONFIG, null,
                ContentValues().apply {
                    put("id", 1)
                    put("document", document)
                    put("schema_version", 1)
                    put("updated_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )

            // Without this, endTransaction rolls back both the history insert and the replace.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Prior configuration documents, newest first, for the recovery chain. */
    fun history(limit: Int = HISTORY_LIMIT): List<String> {
        val db = readableDatabase
        val out = mutableListOf<String>()
        // Ordered by id descending, so index 0 is the most recently replaced document.
        db.query(
            TABLE_HISTORY, arrayOf("document"), null, null, null, null,
            "id DESC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    companion object {
        private const val TAG = "ConfigStore"
        private const val DB_NAME = "syvivio_config.db"
        private const val DB_VERSION = 1
        private const val TABLE_CONFIG = "config"
        private const val TABLE_HISTORY = "history"

        /** How many prior versions to keep on the recovery chain. */
        private const val HISTORY_LIMIT = 10

        @Volatile private var instance: ConfigStore? = null

        fun get(context: Context): ConfigStore =
            instance ?: synchronized(this) {
                instance ?: ConfigStore(context).also { instance = it }
            }
    }
}
