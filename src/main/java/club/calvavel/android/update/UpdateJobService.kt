package club.calvavel.android.update

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.util.Log

/**
 * Runs the periodic background update check and its one-shot [UpdateJobs.RETRY] attempt,
 * reporting completion through [jobFinished].
 */
class UpdateJobService : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        // Any job id other than PERIODIC is reported as a retry.
        val kind = if (p.jobId == UpdateJobs.PERIODIC) "periodic" else "retry"
        Log.i(TAG, "update: background job $kind started")
        // Null when background updates are turned off.
        val updater = Updater.obtainForBackground(applicationContext)
        if (updater == null) {
            Log.i(TAG, "update: background job: updates off")
            // False tells the system the work is already done, so jobFinished is not called.
            return false
        }
        // The returned value tells the system whether work continues; the callback then ends the
        // job.
        return updater.runBackground(kind) { needRetry ->
            Log.i(TAG, "update: background job $kind finished" + if (needRetry) " (retry later)" else "")
            // needRetry = true asks the system to run the job again under its backoff policy.
            jobFinished(p, needRetry)
        }
    }

    override fun onStopJob(p: JobParameters): Boolean {
        // The required constraints no longer hold, or the system wants the slot back;
        // the stop reason is only available on API 31+.
        Log.i(TAG, "update: background job stopped by the system (" +
                (if (Build.VERSION.SDK_INT >= 31) p.stopReason else -1) + ")")
        Updater.current?.stopBackground("job stopped")
        // True asks the system to reschedule the job instead of dropping it.
        return true  // run again later
    }

    private companion object {
        const val TAG = "ahd-update"
    }
}
