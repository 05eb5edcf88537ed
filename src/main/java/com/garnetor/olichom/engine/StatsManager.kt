/*
 * Writes the app's events to the Android log and keeps activation rows and the token balance in
 * the database. Events go out as "TYPE: details" under the tag StatsManager, the form the tests
 * search for. An activation starts with a status taken from STATUSES. It then moves to SUCCESS,
 * which debits one token through applyTokenDelta, or to FAILED. init must run before either mark
 * method, because both log with appContext.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.garnetor.olichom.db.ActivationEntity
import com.garnetor.olichom.db.TokenStateEntity
import kotlinx.coroutines.runBlocking

/** The app's event log, its activations and its token balance. */
object StatsManager {
    private const val TAG = "StatsManager"
    /**
     * The order matters: insertActivation maps its status argument through this list, so 0 is
     * PENDING, 1 SUCCESS and 2 FAILED, and any other index throws.
     */
    private val STATUSES = listOf("PENDING", "SUCCESS", "FAILED")

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun log(context: Context, eventType: String, details: String) {
        Log.i(TAG, "$eventType: $details")
    }

    /** Stores the activation with STATUSES[status] (0 is PENDING) and returns its id. */
    suspend fun insertActivation(
        smsHash: String,
        txCode: String,
        phone: String,
        deal: DealEngine.Deal,
        originalUssd: String,
        processedUssd: String,
        status: Int,
        senderName: String
    ): Long = AppDatabaseHolder.get().activationDao().insert(
        ActivationEntity(
            smsHash = smsHash,
            txCode = txCode,
            phone = phone,
            dealName = deal.name,
            amount = deal.price,
            originalUssd = originalUssd,
            processedUssd = processedUssd,
            senderName = senderName,
            status = STATUSES[status],
            createdAt = System.currentTimeMillis()
        )
    )

    /** A successful activation spends one token, once. */
    fun markActivationSuccess(activationId: Long) {
        // runBlocking holds the calling thread until the read, the update and the debit are all
        // done.
        runBlocking {
            val dao = AppDatabaseHolder.get().activationDao()
            val activation = dao.getById(activationId) ?: return@runBlocking
            // Returning on an existing SUCCESS keeps a repeated call from debiting a second token.
            if (activation.status == "SUCCESS") return@runBlocking
            dao.update(activation.copy(status = "SUCCESS"))
            log(appContext, "ACTIVATION_SUCCESS", "activationId=$activationId")
            // Debits exactly one token (delta -1) and records the activation's amount, phone and
            // transaction code in the log line.
            applyTokenDelta(appContext, -1, "debit", activation.amount, activation.phone, activation.txCode)
        }
    }

    fun markActivationFailed(activationId: Long, reason: String) {
        runBlocking {
            val dao = AppDatabaseHolder.get().activationDao()
            val activation = dao.getById(activationId) ?: return@runBlocking
            dao.update(activation.copy(status = "FAILED"))
            log(appContext, "ACTIVATION_FAILED", "activationId=$activationId reason=$reason")
        }
    }

    /**
     * A missing token-state row reads as a balance of 0.
     */
    suspend fun getTokenBalance(): Int = AppDatabaseHolder.get().stateDao().getTokenState()?.balance ?: 0

    /** Adds delta to the token balance and returns the new balance. */
    suspend fun applyTokenDelta(
        context: Context,
        delta: Int,
        action: String,
        amount: Int,
        customerPhone: String,
        transactionId: String
    ): Int {
        val db = AppDatabaseHolder.get()
        // The read and the upsert run in one transaction, so they commit together. For example, a
        // balance of 5 with delta -1 stores and returns 4.
        val balance = db.withTransaction {
            val newBalance = getTokenBalance() + delta
            db.stateDao().upsertTokenState(TokenStateEntity(balance = newBalance, updatedAt = System.currentTimeMillis()))
            newBalance
        }
        log(context, "TOKENS_${action.uppercase()}", "delta=$delta balance=$balance amount=$amount phone=$customerPhone tx=$transactionId")
        return balance
    }
}
