// Stand-in for Google Pay (billing): returns a task's outcome to the activity as an activity result.
package com.google.android.gms.wallet

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

/**
 * Unlike Google Play services, which starts the resolution of a resolvable failure, this stub
 * sends every failure straight back as RESULT_ERROR.
 */
object AutoResolveHelper {
    const val RESULT_ERROR = 1
    private const val EXTRA_STATUS_CODE = "com.google.android.gms.wallet.STATUS_CODE"
    private const val EXTRA_STATUS_MESSAGE = "com.google.android.gms.wallet.STATUS_MESSAGE"

    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { t ->
            val data = Intent()
            val resultCode = if (t.isSuccessful) {
                data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, t.result.toJson())
                Activity.RESULT_OK
            } else {
                val status = (t.exception as? ApiException)?.status ?: Status(CommonStatusCodes.INTERNAL_ERROR, t.exception?.message)
                data.putExtra(EXTRA_STATUS_CODE, status.statusCode).putExtra(EXTRA_STATUS_MESSAGE, status.statusMessage)
                RESULT_ERROR
            }
            activity.createPendingResult(requestCode, data, PendingIntent.FLAG_MUTABLE).send(activity, resultCode, data)
        }
    }

    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? =
        data?.takeIf { it.hasExtra(EXTRA_STATUS_CODE) }
            ?.let { Status(it.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR), it.getStringExtra(EXTRA_STATUS_MESSAGE)) }
}
