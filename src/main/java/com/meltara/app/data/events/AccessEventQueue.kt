/*
 * Stores access events that have not yet been uploaded in a local SQLite table, so they survive
 * restarts until the server accepts them. enqueue adds one row keyed by client_event_id. pending
 * reads a batch in occurred_at order, and remove deletes the ids a caller has delivered. The
 * repository runs this cycle: it enqueues on each opening, then calls pending and remove in turn
 * while flushing.
 */
package com.meltara.app.data.events

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.meltara.app.data.api.PendingAccessEventDto

class AccessEventQueue(context: Context) : SQLiteOpenHelper(context, "meltara_events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Making client_event_id the primary key means a second insert with the same id cannot
        // create a duplicate row.
        db.execSQL("CREATE TABLE pending_access_events (client_event_id TEXT PRIMARY KEY, door_id INTEGER NOT NULL, occurred_at TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun enqueue(event: PendingAccessEventDto) {
        val values = ContentValues().apply {
            put("client_event_id", event.clientEventId)
            put("door_id", event.doorId)
            put("occurred_at", event.occurredAt)
        }
        // With CONFLICT_IGNORE, inserting an id that already exists leaves the stored row
        // unchanged and does not throw.
        writableDatabase.insertWithOnConflict(
            "pending_access_events",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * The default of 100 matches the batch size that the repository's flush loop compares against
     * to decide whether rows remain; limit is passed to the query as LIMIT text.
     */
    fun pending(limit: Int = 100): List<PendingAccessEventDto> {
        val result = mutableListOf<PendingAccessEventDto>()
        readableDatabase.query(
            "pending_access_events",
            null,
            null,
            null,
            null,
            null,
            "occurred_at ASC",
            limit.toString(),
        ).use { cursor ->
            val eventId = cursor.getColumnIndexOrThrow("client_event_id")
            val doorId = cursor.getColumnIndexOrThrow("door_id")
            val occurredAt = cursor.getColumnIndexOrThrow("occurred_at")
            while (cursor.moveToNext()) {
                result.add(
                    PendingAccessEventDto(
                        clientEventId = cursor.getString(eventId),
                        doorId = cursor.getLong(doorId),
                        occurredAt = cursor.getString(occurredAt),
                    ),
                )
            }
        }
        return result
    }

    fun remove(clientEventIds: List<String>) {
        // An empty list returns at once, so no write transaction is opened for nothing.
        if (clientEventIds.isEmpty()) return
        // One transaction commits all of a batch's deletes together. If any delete throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every delete, so the
        // whole batch stays queued to be sent again.
        writableDatabase.beginTransaction()
        try {
            for (eventId in clientEventIds) {
                writableDatabase.delete(
                    "pending_access_events",
                    "client_event_id = ?",
                    arrayOf(eventId),
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun clear() {
        writableDatabase.delete("pending_access_events", null, null)
    }
}
