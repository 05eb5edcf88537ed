// Stand-in for the phone's SMS inbox (content://sms), which Robolectric does not have. An in-memory
// SQLite table (body, address, date, type) on which each query's own selection, arguments and sort
// order run for real. Messages are put in by the run or the test that uses it.
package com.garnetor.olichom.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Telephony
import org.robolectric.Robolectric

class SmsInboxProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, body TEXT, address TEXT, date INTEGER, type INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("sms", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("sms", null, values))

    override fun shutdown() = db.close()

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    /** Puts a received (type 1) message in the inbox. */
    fun receive(body: String, address: String = "MPESA", date: Long = System.currentTimeMillis()) {
        insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.ADDRESS, address)
            put(Telephony.Sms.DATE, date)
            put(Telephony.Sms.TYPE, 1)
        })
    }

    companion object {
        fun install(): SmsInboxProvider = Robolectric.setupContentProvider(SmsInboxProvider::class.java, "sms")
    }
}
