/*
 * Scans the SMS inbox for M-PESA messages from the last hour and replays any whose transaction has
 * not been recorded yet. A payment made to the till credits tokens and shows a notification. A
 * payment received from a customer is matched to a deal, recorded as an activation and sent to
 * USSD execution. Duplicates are detected by the SHA-256 hash of the transaction code in the
 * transaction DAO. After the scan the queue processors are started, and failures decide between
 * success and retry.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.provider.Telephony
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garnetor.olichom.db.ProcessedTransactionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmsRecoveryWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because the content provider query and the DAO calls block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Initialization comes first so the singletons used below are ready when WorkManager
            // starts this worker on its own.
            Engine.initialize(applicationContext)

            // Look back one hour
            val since = System.currentTimeMillis() - (60 * 60 * 1000)

            // Query received M-PESA messages (type 1 = inbox)
            val inboxCursor = applicationContext.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.BODY, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE),
                "(address LIKE ? OR address LIKE ?) AND date > ? AND type = ?",
                arrayOf("%MPESA%", "%M-PESA%", since.toString(), "1"),
                "date DESC LIMIT 25"
            )

            // A null cursor skips the scan, but the queue kick below still runs; use closes the
            // cursor even when an exception escapes.
            inboxCursor?.use { cursor ->
                val idxBody = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
                val idxDate = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
                while (cursor.moveToNext()) {
                    val body = cursor.getString(idxBody) ?: continue
                    val d = cursor.getLong(idxDate)
                    // Messages older than the window are skipped even if the provider returned
                    // them.
                    if (d < since) continue

                    // Payments made to the till load tokens
                    val paidSms = MpesaReceiptParser.parsePaidTo(body)
                    // The till-payment check comes first, and every path in this branch ends in
                    // continue, so such a message is never also treated as a customer payment.
                    if (paidSms != null) {
                        if (!MpesaReceiptParser.verifyTillNumber(body)) continue

                        val txHash = Hashing.sha256Hex(paidSms.txCode)
                        val dao = AppDatabaseHolder.get().transactionDao()
                        // The same transaction code always gives the same hash, so a message seen
                        // on an earlier run within the hour is skipped here.
                        if (dao.exists(txHash) != null) continue
                        // The record is written before the amount is validated, so an invalid
                        // amount is logged only once and is not retried on later runs.
                        dao.insert(
                            ProcessedTransactionEntity(
                                smsHash = txHash,
                                txCode = paidSms.txCode,
                                amount = paidSms.amount,
                                timestamp = System.currentTimeMillis(),
                                status = -1
                            )
                        )

                        val credits = TokenOffers.tokensForAmount(paidSms.amount)
                        // Zero or negative credits means the amount matched no token offer; the
                        // transaction stays recorded.
                        if (credits <= 0) {
                            StatsManager.log(
                                context = applicationContext,
                                eventType = "RECOVERY_INVALID_AMOUNT",
                                details = "Invalid amount ${paidSms.amount}"
                            )
                            continue
                        }

                        // The returned balance after the credit is what the notification below
                        // displays.
                        val newBalance = StatsManager.applyTokenDelta(
                            context = applicationContext,
                            delta = credits,
                            action = "credit",
                            amount = paidSms.amount,
                            customerPhone = paidSms.senderPhone,
                            transactionId = paidSms.txCode
                        )

                        TokenNotificationManager.showTokenLoadedNotification(
                            context = applicationContext,
                            loadedAmount = credits,
                            newBalance = newBalance,
                            forAmount = paidSms.amount
                        )

                        StatsManager.log(
                            context = applicationContext,
                            eventType = "RECOVERY_TOKEN_LOADED",
                            details = "Added $credits tokens for ${paidSms.amount} KSH"
                        )
                        continue
                    }

                    // Otherwise treat it as a customer payment received
                    val received = MpesaReceiptParser.parse(body) ?: continue
                    val txHash = Hashing.sha256Hex(received.txCode)
                    val dao = AppDatabaseHolder.get().transactionDao()
                    // Unlike the till branch, a customer payment is recorded only after every
                    // check below passes. A message blocked for being disabled, having no deal or
                    // having no tokens is therefore looked at again on later runs while it stays
                    // within the hour.
                    if (dao.exists(txHash) != null) continue

                    if (!AppStateManager.isEnabled(applicationContext)) {
                        StatsManager.log(applicationContext, "RECOVERY_DISABLED", "Ignoring received-from; app disabled")
                        continue
                    }

                    val deal = DealEngine.matchExact(received.amount)
                    if (deal == null) {
                        StatsManager.log(applicationContext, "RECOVERY_NO_DEAL", "No deal for amount=${received.amount} tx=${received.txCode}")
                        continue
                    }

                    val phone = received.senderPhone
                    if (phone.isBlank()) continue
                    // A zero balance also disables the app, so later customer messages in this
                    // same run stop at the enabled check above.
                    if (StatsManager.getTokenBalance() <= 0) {
                        StatsManager.log(applicationContext, "RECOVERY_NO_TOKENS", "Blocked activation; balance=0")
                        AppStateManager.setEnabled(applicationContext, false)
                        continue
                    }

                    dao.insert(
                        ProcessedTransactionEntity(
                            smsHash = txHash,
                            txCode = received.txCode,
                            amount = received.amount,
                            timestamp = System.currentTimeMillis(),
                            status = -1
                        )
                    )
                    val baseUssd = deal.ussdPaths
                    // Each literal "pppp" in every USSD path is replaced by the sender's phone,
                    // e.g. "*1*pppp#" with 0712345678 becomes "*1*0712345678#".
                    val processedUssd = baseUssd.map { ussd -> ussd.replace("pppp", phone) }
                    // Only the first base and processed path are stored on the activation, while
                    // all processed paths go to executeUssd.
                    val activation = StatsManager.insertActivation(
                        smsHash = txHash,
                        txCode = received.txCode,
                        phone = phone,
                        deal = deal,
                        originalUssd = baseUssd.first(),
                        processedUssd = processedUssd.first(),
                        status = 0,
                        senderName = received.senderName
                    )

                    StatsManager.log(applicationContext, "RECOVERY_CUSTOMER_PAYMENT", "Recovered customer payment: amount=${received.amount} phone=$phone deal=${deal.name}")
                    UssdService.executeUssd(applicationContext, activation, processedUssd.toTypedArray())
                }
            }

            // Kick queue processors once per run
            UssdService.startQueueProcessorService(applicationContext)
            // Runs once per run, even when no message was recovered.
            UssdQueueManager.kick(applicationContext)

            return@withContext Result.success()
        } catch (se: SecurityException) {
            // Returning success on a permission error keeps WorkManager from retrying.
            StatsManager.log(applicationContext, "SMS_RECOVERY_PERM", se.message ?: "permission denied")
            return@withContext Result.success()
        } catch (e: Exception) {
            StatsManager.log(applicationContext, "SMS_RECOVERY_ERROR", e.message ?: "error")
            // Any other failure asks WorkManager to retry. Transactions already inserted before
            // the failure are skipped on the next run.
            return@withContext Result.retry()
        }
    }
}
