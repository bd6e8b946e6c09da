package com.zendelix.sdk.api.sync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.util.WeakHashMap

/**
 * The one local store of all repositories: a row per object with its local and backend id, its
 * repository's type, its JSON and snippet JSON, when it last changed and its sync state.
 */
class DocumentStore private constructor(context: Context) : SQLiteOpenHelper(context, "repositories.db", null, 1) {

    /**
     * Stored by name, so renaming a value makes rows with the old name fail in State.valueOf.
     */
    enum class State { SYNCED, CREATED, UPDATED, DELETED }

    class Document(
        val localId: String,
        val backendId: String?,
        val json: ObjectNode,
        val snippetJson: ObjectNode,
        val lastModifiedAt: String?,
        val state: State
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE documents (local_id TEXT PRIMARY KEY, backend_id TEXT, type TEXT NOT NULL, " +
                "json TEXT NOT NULL, snippet_json TEXT NOT NULL, last_modified_at TEXT, state TEXT NOT NULL)"
        )
        /**
         * Serves findByBackendId, which always filters on type first.
         */
        db.execSQL("CREATE INDEX documents_backend_id ON documents (type, backend_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun find(type: Repository.Type, localId: String): Document? =
        query(type, "local_id = ?", localId).firstOrNull()

    /**
     * Backend ids have no unique constraint. If several rows of a type share one, the first in
     * rowid order is returned.
     */
    fun findByBackendId(type: Repository.Type, backendId: String): Document? =
        query(type, "backend_id = ?", backendId).firstOrNull()

    /**
     * The type's documents in the order they were stored.
     */
    fun all(type: Repository.Type): List<Document> = query(type, null)

    fun put(type: Repository.Type, document: Document) {
        val values = ContentValues().apply {
            put("local_id", document.localId)
            put("backend_id", document.backendId)
            put("type", type.mIdentifier)
            put("json", document.json.toString())
            put("snippet_json", document.snippetJson.toString())
            put("last_modified_at", document.lastModifiedAt)
            put("state", document.state.name)
        }
        // local_id is the only key, so a row with the same local id is replaced even when it has
        // another type. SQLite gives the replacing row a new rowid, so all() then lists it after
        // the rest.
        writableDatabase.insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun remove(type: Repository.Type, localId: String) {
        writableDatabase.delete("documents", "type = ? AND local_id = ?", arrayOf(type.mIdentifier, localId))
    }

    private fun query(type: Repository.Type, selection: String?, vararg args: String): List<Document> {
        // For find this builds "type = ? AND local_id = ?", with the type identifier as the first
        // argument.
        val where = "type = ?" + (selection?.let { " AND $it" } ?: "")
        return readableDatabase.query("documents", null, where, arrayOf(type.mIdentifier, *args), null, null, "rowid").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toDocument() else null }.toList()
        }
    }

    private fun Cursor.toDocument(): Document {
        val mapper = ObjectMappers.getSharedValidatingMapper()
        // getString gives null for NULL columns, which is how backend_id and last_modified_at come
        // back as null.
        fun text(column: String) = getString(getColumnIndexOrThrow(column))
        return Document(
            text("local_id"),
            text("backend_id"),
            mapper.readTree(text("json")) as ObjectNode,
            mapper.readTree(text("snippet_json")) as ObjectNode,
            text("last_modified_at"),
            State.valueOf(text("state"))
        )
    }

    companion object {
        private val instances = WeakHashMap<Context, DocumentStore>()

        @JvmStatic
        fun instance(context: Context): DocumentStore = synchronized(instances) {
            // Keyed by the application context, so activities that pass their own context share
            // one helper.
            instances.getOrPut(context.applicationContext) { DocumentStore(context.applicationContext) }
        }
    }
}
