package club.calvavel.android.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * JobScheduler-based scheduling of background update checks: a persisted periodic job every
 * 8 hours (2-hour flex) and a one-shot retry job. Both require battery not low; the network
 * constraint is unmetered unless the user allows mobile data.
 */
object UpdateJobs {
    private const val TAG = "ahd-update"

    /**
     * The fixed ids let getPendingJob find each job and let schedule replace it.
     */
    const val PERIODIC = 4701
    const val RETRY = 4702

    /** The 8-hour period of the recurring job. */
    const val PERIOD_MS = 8L * 60 * 60 * 1000

    /** The 2-hour flex window in which the system may place each periodic run. */
    const val FLEX_MS = 2L * 60 * 60 * 1000

    private fun component(ctx: Context): ComponentName = ComponentName(ctx, UpdateJobService::class.java)

    private fun scheduler(ctx: Context): JobScheduler? = ctx.getSystemService(JobScheduler::class.java)

    /** Whether the user allows background updates over metered (mobile) networks. */
    fun allowMobileData(ctx: Context): Boolean =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("allowMobileData", false)

    /**
     * The preference defaults to false, so jobs wait for an unmetered network.
     */
    private fun netType(ctx: Context): Int =
        if (allowMobileData(ctx)) JobInfo.NETWORK_TYPE_ANY else JobInfo.NETWORK_TYPE_UNMETERED

    /** Schedules the periodic job, or reschedules it when its network policy or persistence differs. */
    fun ensure(ctx: Context, why: String) {
        // Without a JobScheduler, nothing is scheduled and no error is raised.
        val scheduler = scheduler(ctx) ?: return
        val net = netType(ctx)
        val pending = scheduler.getPendingJob(PERIODIC)
        // Scheduling the same id replaces the job and restarts its period, so a matching persisted
        // job is left alone.
        if (pending != null && pending.networkType == net && pending.isPersisted) return
        val result = scheduler.schedule(
            JobInfo.Builder(PERIODIC, component(ctx))
                .setPeriodic(PERIOD_MS, FLEX_MS)
                .setRequiredNetworkType(net)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .setPersisted(true)
                .build()
        )
        // A failed schedule is only logged; callers are not told.
        Log.i(TAG, "update: background job ${if (pending == null) "scheduled" else "rescheduled"} ($why): " +
                "every 8 h (flex 2 h), network ${if (net == JobInfo.NETWORK_TYPE_ANY) "any" else "unmetered"}, " +
                "battery / storage not low" +
                if (result != JobScheduler.RESULT_SUCCESS) " -- FAILED ($result)" else "")
    }

    /** Schedules one retry [delayMs] from now, replacing any pending retry; [network] adds the network constraint. */
    fun retry(ctx: Context, delayMs: Long, network: Boolean, why: String) {
        val scheduler = scheduler(ctx) ?: return
        val builder = JobInfo.Builder(RETRY, component(ctx))
            .setMinimumLatency(delayMs.coerceAtLeast(0L))
            .setRequiresBatteryNotLow(true)
            .setPersisted(true)
        // Without the network constraint, the retry may run offline.
        if (network) builder.setRequiredNetworkType(netType(ctx))
        // The same RETRY id replaces any pending retry.
        scheduler.schedule(builder.build())
        // Integer division drops milliseconds, e.g. 90500 ms logs "90 s".
        Log.i(TAG, "update: background retry in ${delayMs / 1000} s ($why)")
    }

    fun cancelRetry(ctx: Context) {
        scheduler(ctx)?.cancel(RETRY)
    }

    /** Human-readable state of the periodic and retry jobs. */
    fun describe(ctx: Context): String {
        val scheduler = scheduler(ctx) ?: return "no JobScheduler"
        return listOf(PERIODIC, RETRY).joinToString("; ") { id ->
            val state = scheduler.getPendingJob(id)?.let {
                "pending (net ${it.networkType}, persisted ${it.isPersisted}, periodic ${it.isPeriodic})"
            } ?: "none"
            "$id $state"
        }
    }
}
