/*
 * Keeps the app up to date from its own server in four stages: a check fetches a signed manifest,
 * a resumable download stores the release under its sha256, a verification compares the size, the
 * hash and the APK's identity, and a PackageInstaller session installs it. Every state field is
 * read and written on the main thread. The check executor and the single io executor do the
 * blocking work and post their results back through the main Handler, and a result from a worker
 * that is no longer current is dropped. pump() decides whether a download starts, pauses or waits,
 * and emit() hands a State snapshot to the attached Host and nudges any background run. The offer
 * and its signature are kept in SharedPreferences, so a restart re-verifies and resumes it.
 */
package club.calvavel.android.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import club.calvavel.android.BuildConfig
import club.calvavel.android.MainActivity
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

/**
 * In-app self-update: check, download (resumable), verify (signed manifest,
 * size, sha256, APK identity) and install through the PackageInstaller.
 *
 * State lives on the main thread; the check worker and the io worker post
 * their results back to it.
 */
class Updater private constructor(private val ctx: Context, private val cfg: Config) {

    // ---------- config + state ----------

    /** Where and what to check. */
    class Config(
        val api: String,
        val publicKey: ByteArray,
        val channel: String,
        val arch: String,
        val firstDelayMs: Long = FIRST_DELAY_MS,
        val checkNow: Boolean = false,
        val allowCleartext: Boolean = false,
        /** >0 caps the transfer speed (bytes/s). */
        val maxBytesPerSec: Long = 0,
    )

    /** Callbacks into the app. */
    interface Host {
        /**
         * Called from emit() on the main thread with a new snapshot after each change, so the host
         * never reads the updater's fields directly.
         */
        fun onUpdateState(s: State)
        fun openUrl(url: String)
        fun openInstallPermissionSettings()
        /** Shows the system's install confirmation. */
        fun startInstallConfirmation(i: Intent)
        /** The app's view of network and playback; null falls back to the system's. */
        fun updatePolicy(): Policy?
    }

    /**
     * network holds one of the three strings named beside it. systemPolicy() sets foreground to
     * false, so without a host policy a download is never treated as a foreground one.
     */
    data class Policy(
        val network: String, // wifi | metered | none
        val transferAllowed: Boolean,
        val powerSave: Boolean,
        val playing: Boolean,
        val foreground: Boolean,
    )

    /**
     * The usual path is IDLE, AVAILABLE, DOWNLOADING, VERIFYING, READY, then INSTALLING, with
     * PERMISSION between READY and INSTALLING when installs are not allowed yet. MANUAL and
     * NEEDS_ANDROID hold an offer that is never downloaded. FAILED keeps a message until retry()
     * or dismiss().
     */
    enum class Phase { IDLE, AVAILABLE, DOWNLOADING, VERIFYING, READY, PERMISSION, INSTALLING, MANUAL, NEEDS_ANDROID, FAILED }

    /**
     * Built only by state(). askMobile is true only while the user waits and the wait is METERED,
     * and checking is true while checkState is PENDING, which covers the time before a check
     * starts as well as the request itself.
     */
    data class State(
        val phase: Phase,
        val manifest: Manifest?,
        val have: Long = 0,
        val wait: Wait = Wait.NONE,
        val userWaiting: Boolean = false,
        val askMobile: Boolean = false,
        val message: Msg? = null,
        val detail: String? = null,
        val needBytes: Long = 0,
        val justUpdated: String? = null,
        val silentInstall: Boolean = false,
        val block: UpdatePolicy.Block = UpdatePolicy.Block.NONE,
        val checking: Boolean = false,
    )

    /** What a failure means, for the viewer's strings. */
    enum class Msg { DOWNLOAD_FAILED, VERIFY_FAILED, REJECTED, INSTALL_ABORTED, INSTALL_BLOCKED, INSTALL_CONFLICT, INSTALL_INCOMPATIBLE, INSTALL_STORAGE, INSTALL_INVALID, INSTALL_TIMEOUT, INSTALL_FAILED }

    /**
     * Workers post here, so every field below is touched by one thread only.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val pm: PackageManager = ctx.packageManager
    /**
     * Separate from io, so a check never queues behind a long download or a verification.
     */
    private val checker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "ahd-update-check").apply { isDaemon = true } }
    /**
     * A single thread: downloads, verifications and session commits run one at a time, in the
     * order they were submitted.
     */
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "").apply { isDaemon = true } }
    /**
     * File names start with the offer's sha256, which lets restoreOffer() delete every file that
     * belongs to another release.
     */
    private val dir = File(ctx.noBackupFilesDir, "updates") // no cloud backup of an APK

    /**
     * Read once at construction. It must stay below pm, because property initializers run in the
     * order they are written and installedInfo() uses pm.
     */
    val installed: Installed = installedInfo()

    /**
     * The running worker. Its progress and end callbacks compare themselves with this by identity,
     * so a cancelled worker's late posts are ignored.
     */
    private var download: Download? = null
    private var host: Host? = null
    /**
     * Belongs to the session being committed. It travels to the receiver as EXTRA_QUIET and
     * decides in onInstallStatus whether a confirmation is shown or abandoned.
     */
    private var quietInstall = false
    /**
     * True from check() until its result is posted back. It keeps two checks from overlapping and
     * holds off bgStep().
     */
    private var checking = false

    private var offer: Manifest? = null
    /**
     * Bytes of the release held on disk. Progress posts and verification set it, and a corrupt or
     * rejected file resets it to 0.
     */
    private var have = 0L
    private var phase = Phase.IDLE
    private var wait = Wait.NONE
    /**
     * PENDING until a check result arrives, then OK or FAILED. It feeds block() and
     * State.checking.
     */
    private var checkState = UpdatePolicy.CheckState.PENDING
    /** The user asked to update and has not given up since. */
    private var userWaiting = false
    /** One download allowed over mobile data, by the user's choice. */
    private var userMobileOk = false
    private var message: Msg? = null
    private var detail: String? = null
    private var needBytes = 0L

    /**
     * Failed checks in a row, read by nextCheckDelay. It is reset after a success, or once it
     * passes MAX_QUICK_RETRIES.
     */
    private var failStreak = 0
    /** Download failures in a row, for the backoff. */
    private var dlFailures = 0
    /**
     * While elapsedRealtime is below this value, waitReason reports a pending retry. 0 means no
     * retry is pending.
     */
    private var retryAt = 0L // elapsedRealtime
    /**
     * 0 means no check has finished in this process. attach() uses it to skip a check that ran
     * within the last minute.
     */
    private var lastCheckDoneAt = 0L
    /**
     * The targetSdk of the verified APK, passed to installFacts(). It stays 0 until a verification
     * succeeds in this process.
     */
    private var readyTargetSdk = 0
    /**
     * A confirmation received while the app was not in front. onResume() starts it and detach()
     * drops it.
     */
    private var pendingConfirm: Intent? = null
    /** sha256 of an offer whose file failed once: not downloaded again until the next check. */
    private var blockedSha: String? = null
    private var justUpdated: String? = null
    /** A session abandoned here, so its abort status is not reported as a failure. */
    private var abandonedSession = -1

    /**
     * Not null exactly while a background run is active. It is called once, with whether the job
     * should be rescheduled.
     */
    private var bgDone: ((Boolean) -> Unit)? = null
    private var bgWhy = ""

    /** The result of one update check. */
    private sealed class CheckResult {
        /**
         * 204 from the server. Got keeps the raw signature so that onVerdict can store it next to
         * the manifest text.
         */
        object UpToDate : CheckResult()
        data class Got(val verdict: Verdict, val signature: String) : CheckResult()
        /**
         * The body is read only for logging: an error body over 4096 bytes makes readCapped throw,
         * and it is then left empty.
         */
        data class Http(val code: Int, val body: String) : CheckResult()
        data class Bad(val reason: String) : CheckResult()
        /**
         * IOException and SecurityException from the request both end here and count toward
         * failStreak.
         */
        data class Net(val error: String) : CheckResult()
    }

    /** The server sent bytes that cannot be the release's file. */
    private class CorruptDownload(s: String) : IOException(s)

    /**
     * Runs once, right after construction, from obtain() or obtainForBackground(). restoreOffer()
     * therefore fills the offer before any attach() or background run reads it.
     */
    private fun start(fromApp: Boolean) {
        dir.mkdirs()
        log("start: ${installed.versionName} (${installed.versionCode}) ${installed.arch}/${installed.channel}, " +
            "API ${installed.sdkInt}, server ${cfg.api}, key ${keyId(cfg.publicKey)}, ${if (fromApp) "app" else "background job"}")
        restoreOffer()
    }

    /** The app's UI attached; at app start a check is scheduled unless one ran recently. */
    fun attach(h: Host, appStart: Boolean) {
        host = h
        if (appStart) {
            // lastCheckDoneAt of 0 never counts as recent. For example, a check that finished 40 s
            // ago suppresses the new one, while one that finished 90 s ago does not.
            val recent = lastCheckDoneAt > 0 && SystemClock.elapsedRealtime() - lastCheckDoneAt < 60_000
            if (recent || checking) {
                // A check ran less than a minute ago or is running.
                log("app start: ${if (checking) "a check is running" else "checked ${(SystemClock.elapsedRealtime() - lastCheckDoneAt) / 1000}"}")
            } else {
                // Back to PENDING, so State.checking and block() show that a check is coming, and
                // not the result of an older one.
                checkState = UpdatePolicy.CheckState.PENDING
                scheduleCheck(cfg.firstDelayMs, if (cfg.checkNow) "requested" else "app start")
            }
        }
        // The host gets the current state first. The pump that follows can then start a download
        // under the host's policy, which may now report foreground.
        emit()
        pump("app")
    }

    fun detach(h: Host) {
        // A detach from a host that was already replaced by a newer attach() must not clear the
        // current one.
        if (host !== h) return
        host = null
        pendingConfirm = null
        // Only the in-process timer is dropped: K_NEXT_CHECK stays stored for background jobs.
        main.removeCallbacks(checkRunnable)
        // Without a host, policy() falls back to systemPolicy(), where foreground is false, so the
        // pump may pause the download.
        pump("app closed")
    }

    /** The policy changed by a playback or connectivity callback. */
    fun onPolicyChanged(why: String) {
        // A network change clears the download backoff, so the next pump starts at once instead of
        // waiting out retryAt.
        if (why == "network") { dlFailures = 0; retryAt = 0 }
        pump(why)
    }

    /** Back in the app: the permission may have been granted, a confirmation may be waiting. */
    fun onResume() {
        // Coming back from the settings screen with the permission granted continues the install
        // the user had asked for.
        if (phase == Phase.PERMISSION && canInstall()) { log("install permission granted"); install() }
        // Cleared before it is started, so one confirmation intent is started at most once.
        pendingConfirm?.let { pendingConfirm = null; host?.startInstallConfirmation(it) }
    }

    // ---------- user actions ----------

    fun accept() {
        // One button, routed by phase: start or hurry the download, install, open the permission
        // settings, open the release page, or dismiss a failure.
        when (phase) {
            Phase.AVAILABLE, Phase.DOWNLOADING, Phase.VERIFYING -> {
                userWaiting = true
                message = null
                log("accept: ${offer?.version} (${phase.name.lowercase()}, ${wait.name.lowercase()})")
                pump("accept")
            }
            Phase.READY -> install()
            Phase.PERMISSION -> host?.openInstallPermissionSettings()
            Phase.MANUAL -> host?.openUrl(latestUrl())
            // dismiss() emits and pumps by itself, and the emit below sends the same state again.
            Phase.FAILED, Phase.NEEDS_ANDROID -> dismiss()
            else -> Unit
        }
        emit()
    }

    /** The notification's action: install now. */
    fun requestInstall() {
        log("install requested from the notification (${phase.name.lowercase()})")
        // The ready notification goes away once its action is used.
        UpdateReceiver.cancelReady(ctx)
        userWaiting = true
        // dismiss() moves FAILED to AVAILABLE or IDLE first, so the accept() below acts on that
        // phase and not on the failure.
        if (phase == Phase.FAILED) dismiss()
        accept()
    }

    fun retry() {
        log("retry (${phase.name.lowercase()}, ${wait.name.lowercase()})")
        dlFailures = 0
        retryAt = 0
        if (phase == Phase.FAILED) {
            // The refusal of this sha256 is lifted, so the same file may be downloaded again.
            blockedSha = null
            phase = if (offer != null && phase != Phase.MANUAL) Phase.AVAILABLE else Phase.IDLE
            message = null
        }
        // An immediate check, unless one is running, whose result can replace a stale offer.
        if (!checking) scheduleCheck(0, "retry")
        userWaiting = true
        pump("retry")
        emit()
    }

    fun allowMobile() {
        log("mobile data allowed for this download")
        // Stays true until clearOffer() drops the offer, so later pumps of the same download keep
        // using mobile data.
        userMobileOk = true
        userWaiting = true
        pump("mobile ok")
        emit()
    }

    fun waitForWifi() {
        log("waiting for Wi-Fi")
        // With userWaiting false, State.askMobile turns false and the METERED wait is no longer
        // shown as a question.
        userWaiting = false
        emit()
    }

    /** "Later": forget the failure and leave the permission pane. */
    fun dismiss() {
        userWaiting = false
        if (phase == Phase.FAILED || phase == Phase.NEEDS_ANDROID) {
            // A FAILED offer returns to AVAILABLE only if its sha256 is not blocked. NEEDS_ANDROID
            // always becomes IDLE, and its offer is kept.
            phase = if (offer != null && phase == Phase.FAILED && blockedSha != offer?.sha256) Phase.AVAILABLE else Phase.IDLE
        }
        // Leaving the permission pane keeps the verified file ready.
        if (phase == Phase.PERMISSION) phase = Phase.READY
        message = null
        emit()
        pump("later")
    }

    /**
     * Each call builds a fresh snapshot. silentPredicted() and block() are computed from the
     * current phase and offer.
     */
    fun state(): State = State(
        phase, offer, have, wait, userWaiting, userWaiting && wait == Wait.METERED, message, detail,
        needBytes, justUpdated, silentPredicted(), block(),
        checkState == UpdatePolicy.CheckState.PENDING,
    )

    /** What the UI may block with, from the offer and the last check. */
    fun block(): UpdatePolicy.Block {
        // The offer kind comes from the phase before the mandatory flag, so a MANUAL offer counts
        // as BELOW_MIN even if it is also mandatory.
        val m = offer
        val kind = when {
            m == null -> UpdatePolicy.OfferKind.NONE
            phase == Phase.MANUAL -> UpdatePolicy.OfferKind.BELOW_MIN
            phase == Phase.NEEDS_ANDROID -> UpdatePolicy.OfferKind.NEEDS_ANDROID
            m.mandatory -> UpdatePolicy.OfferKind.MANDATORY
            else -> UpdatePolicy.OfferKind.OPTIONAL
        }
        // VERIFYING counts as ready only once the .apk exists, that is when an earlier
        // verification already renamed the .part file.
        val ready = phase == Phase.READY || phase == Phase.PERMISSION || phase == Phase.INSTALLING ||
            (phase == Phase.VERIFYING && m != null && apkFile(m).isFile)
        return UpdatePolicy.gate(checkState, kind, ready)
    }

    /**
     * Cleared by the UI after it has shown the "updated" notice once.
     */
    fun consumeJustUpdated() { justUpdated = null }

    /** Checks now (debug). */
    fun checkNow() { scheduleCheck(0, "debug") }

    // ---------- background runs ----------

    private val bgTimeout = Runnable {
        // The cap set in runBackground() has passed. The run ends and asks to be rescheduled.
        log("background run: time is up")
        bgFinish(true)
    }

    /**
     * A single instance, so removeCallbacks() in bgStepSoon() can drop a step that is already
     * queued.
     */
    private val bgStepRunnable = Runnable { bgStep() }

    /** Starts a background run; [done] gets whether the job should be rescheduled. */
    fun runBackground(why: String, done: (Boolean) -> Unit): Boolean {
        // Only one run at a time. false tells the caller that nothing started and that done will
        // not be called.
        if (bgDone != null) {
            log("background run ($why): another one is active")
            return false
        }
        bgDone = done
        bgWhy = why
        // Hard cap: after BG_MAX_MS the run ends through bgTimeout, whatever phase it is in.
        main.postDelayed(bgTimeout, BG_MAX_MS)
        val now = System.currentTimeMillis()
        // Due is computed from the wall-clock times kept in prefs, which survive the process that
        // wrote them.
        val due = UpdatePolicy.checkDue(now, prefs.getLong(K_LAST_CHECK, 0L), prefs.getLong(K_NEXT_CHECK, 0L))
        log("background run ($why): ${phase.name.lowercase()}${offer?.let { " ${it.version}" } ?: ""}, check " +
            "${if (checking) "running" else if (due) "" else ""}; app visible=${AppPresence.visible} playback=${AppPresence.playbackOpen}")
        // When the check runs, onChecked() ends with bgStepSoon(), which moves the run on.
        if (due && !checking) {
            check()
        } else {
            pump("background")
            bgStepSoon()
        }
        return true
    }

    fun stopBackground(why: String) {
        // Unlike bgFinish(), this does not call done. A step already queued returns at once
        // because bgDone is null.
        if (bgDone == null) return
        log("background run stopped: $why")
        bgDone = null
        main.removeCallbacks(bgTimeout)
        pump("background stopped")
    }

    private fun bgFinish(reschedule: Boolean) {
        // bgDone is cleared before pump() and done run, so waitReason no longer sees a background
        // run, and done may start a new one.
        val done = bgDone ?: return
        bgDone = null
        main.removeCallbacks(bgTimeout)
        main.removeCallbacks(bgStepRunnable)
        pump("background done")
        done(reschedule)
    }

    private fun bgStepSoon() {
        // A posted step runs after the current change has finished. Removing the queued one first
        // merges several requests into one step.
        if (bgDone != null) {
            main.removeCallbacks(bgStepRunnable)
            main.post(bgStepRunnable)
        }
    }

    /** One step of a background run: ends it once nothing more can happen in it. */
    private fun bgStep() {
        // During a check nothing is decided: onChecked() queues the next step.
        if (bgDone == null || checking) return
        when (phase) {
            // A download that waits and has no worker cannot move in this run, so a job is
            // scheduled to try again and the run ends. A METERED wait schedules nothing.
            Phase.AVAILABLE -> if (download == null && wait != Wait.NONE) {
                // Network and retry waits come back in a minute, the others later;
                // a metered wait is the user's to lift.
                val (delayMs, network) = when (wait) {
                    Wait.NETWORK, Wait.METERED, Wait.RETRY -> 60_000L to true
                    Wait.PLAYBACK -> 900_000L to true
                    else -> 900_000L to true
                }
                log("background: download waits (${wait.name.lowercase()})")
                // A METERED wait gets no retry job, because only the user lifts it with
                // allowMobile().
                if (wait != Wait.METERED) UpdateJobs.retry(ctx, delayMs, network, "download waits: ${wait.name.lowercase()}")
                bgFinish(false)
            }
            // Work is still running. The step queued after its result ends the run.
            Phase.DOWNLOADING, Phase.VERIFYING, Phase.INSTALLING -> Unit
            Phase.READY -> bgDecide()
            // These phases need the user, or have nothing to do, so the run ends without a
            // reschedule.
            Phase.PERMISSION, Phase.MANUAL, Phase.FAILED, Phase.NEEDS_ANDROID, Phase.IDLE -> bgFinish(false)
        }
    }

    // ---------- check ----------

    private fun scheduleCheck(delayMs: Long, why: String, persist: Boolean = true) {
        main.removeCallbacks(checkRunnable)
        // A negative delay is posted as 0. Only the persisted time below keeps the raw value.
        main.postDelayed(checkRunnable, delayMs.coerceAtLeast(0))
        // Stored as wall clock, so that checkDue() in a later background run can tell whether the
        // check is due.
        if (persist) prefs.edit().putLong(K_NEXT_CHECK, System.currentTimeMillis() + delayMs).apply()
        log("next check in ${delayMs / 1000} s ($why)")
    }

    private fun scheduleAfterCheck(failed: Boolean) {
        // The jitter is drawn uniformly between -JITTER_MS and +JITTER_MS on each call.
        val d = UpdatePolicy.nextCheckDelay(failed, failStreak, Random.nextLong(-UpdatePolicy.JITTER_MS, UpdatePolicy.JITTER_MS))
        // Reset after a success, or once the streak passes MAX_QUICK_RETRIES, so the quick retries
        // start over after a long wait.
        if (!failed || failStreak > UpdatePolicy.MAX_QUICK_RETRIES) failStreak = 0
        // Timed in-process only while a host is attached. Otherwise the due time is only stored,
        // for a background job to act on.
        if (host != null) scheduleCheck(d, if (failed) "retry $failStreak" else "interval")
        else {
            prefs.edit().putLong(K_NEXT_CHECK, System.currentTimeMillis() + d).apply()
            log("next check due in ${d / 60_000} min")
        }
    }

    private val checkRunnable = Runnable { check() }

    private fun check() {
        if (checking) return
        // The check runs only if versionName parses as semver. Otherwise checkState becomes FAILED
        // and nothing is scheduled.
        if (UpdateRules.parseSemver(installed.versionName) == null) {
            log("ERROR versionName ${installed.versionName} is not MAJOR.MINOR.PATCH: no update check")
            checkState = UpdatePolicy.CheckState.FAILED
            return
        }
        checking = true
        // The URL, the key and the installed info are captured on the main thread, so the worker
        // reads no mutable state.
        val url = checkUrl()
        val key = cfg.publicKey
        val me = installed
        checker.execute {
            val res = runCheck(url, key, me)
            main.post {
                // checking is reset before onChecked(), so that the scheduling and background step
                // in it are not held off by the finished check.
                checking = false
                onChecked(res)
            }
        }
    }

    private fun runCheck(url: String, key: ByteArray, me: Installed): CheckResult {
        val t0 = SystemClock.elapsedRealtime()
        return try {
            val c = open(url, CHECK_CONNECT_MS, CHECK_READ_MS)
            c.setRequestProperty("Accept", "application/json")
            val code = c.responseCode
            log("check: GET $url -> $code${SystemClock.elapsedRealtime() - t0}")
            // 204 means nothing is offered for this app.
            if (code == 204) {
                c.disconnect()
                return CheckResult.UpToDate
            }
            if (code != 200) {
                val bodyText = try {
                    // Only for the log line: a failed read leaves it empty.
                    readCapped(c.errorStream ?: c.inputStream, 4096)
                } catch (e: Exception) {
                    ""
                }
                c.disconnect()
                return CheckResult.Http(code, bodyText)
            }
            // A body over MAX_BODY (256 KiB) throws IOException and ends as Net.
            val body = readCapped(c.inputStream, MAX_BODY)
            c.disconnect()
            val obj = try {
                JSONObject(body)
            } catch (e: Exception) {
                return CheckResult.Bad("body is not JSON")
            }
            // opt() returns the raw value, so a missing field or one that is not a string is a Bad
            // result, not an exception.
            val manifest = obj.opt("manifest") as? String ?: return CheckResult.Bad("manifest is not a string")
            val signature = obj.opt("signature") as? String ?: return CheckResult.Bad("signature is not a string")
            val m = try {
                // Throws IllegalArgumentException when the signature does not verify under the key
                // or the manifest cannot be parsed. Either way the result is Bad.
                UpdateRules.verifyAndParse(manifest, signature, key, Ed25519)
            } catch (e: IllegalArgumentException) {
                return CheckResult.Bad("manifest rejected: ${e.message}")
            }
            // evaluate() compares the verified manifest with the installed app and picks the
            // Verdict.
            CheckResult.Got(UpdateRules.evaluate(m, me), signature)
        } catch (e: IOException) {
            CheckResult.Net(e.toString())
        } catch (e: SecurityException) {
            CheckResult.Net(e.toString())
        }
    }

    private fun onChecked(r: CheckResult) {
        // Written for every result, failures included, so checkDue() counts a failed check as a
        // check.
        prefs.edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply()
        lastCheckDoneAt = SystemClock.elapsedRealtime()
        // Each finished check lifts the refusal of a sha256 whose file failed, whatever the
        // result.
        blockedSha = null
        // Compared with the value after the result, to log when the forced-update block changes.
        val before = block()
        when (r) {
            is CheckResult.UpToDate -> {
                checkState = UpdatePolicy.CheckState.OK
                log("up to date (204)")
                offer?.let { o ->
                    if (phase != Phase.INSTALLING) {
                        log("the server no longer offers ${o.version}: forgetting it")
                        clearOffer()
                    }
                }
                // A blocking manual offer ends when the server offers nothing.
                if (phase == Phase.MANUAL) phase = Phase.IDLE
                scheduleAfterCheck(false)
            }
            is CheckResult.Bad -> {
                checkState = UpdatePolicy.CheckState.FAILED
                log("ERROR ${r.reason}")
                scheduleAfterCheck(false)
            }
            is CheckResult.Http -> {
                checkState = UpdatePolicy.CheckState.FAILED
                when (r.code) {
                    // 429 and 400 are scheduled as successes: the normal interval, with failStreak
                    // unchanged.
                    429 -> { log("check rate-limited (429)"); scheduleAfterCheck(false) }
                    400 -> { log("ERROR check refused (400, a bug in the app): ${r.body.take(300)}"); scheduleAfterCheck(false) }
                    else -> { failStreak++; log("ERROR check: HTTP ${r.code} ${r.body.take(200)}"); scheduleAfterCheck(true) }
                }
            }
            is CheckResult.Net -> {
                checkState = UpdatePolicy.CheckState.FAILED
                // Incremented before scheduling, so nextCheckDelay sees the new count. A first
                // failure passes 1.
                failStreak++
                log("ERROR check: ${r.error}")
                scheduleAfterCheck(true)
            }
            is CheckResult.Got -> {
                checkState = UpdatePolicy.CheckState.OK
                failStreak = 0
                // The next check is scheduled before the verdict is applied, so a throw while
                // applying it still leaves a check scheduled.
                scheduleAfterCheck(false)
                onVerdict(r.verdict, r.signature)
            }
        }
        val after = block()
        if (after != before) {
            log("forced update: ${before.name.lowercase()} -> ${after.name.lowercase()} " +
                "(check ${checkState.name.lowercase()})")
        }
        emit()
        // Moves an active background run on, now that checking is false.
        bgStepSoon() // one step of a background run
    }

    private fun onVerdict(v: Verdict, signature: String) {
        when (v) {
            is Verdict.Rejected ->
                log("ERROR manifest ignored: ${v.reason}")
            is Verdict.NotNewer -> {
                log("offered ${v.manifest.version} (${v.manifest.versionCode}) is not newer than ${installed.versionName} (${installed.versionCode})")
                // The server's newest release is not newer, so any older offer and its files go.
                if (offer != null) clearOffer()
            }
            is Verdict.NeedsNewerAndroid -> {
                val m = v.manifest
                log("${m.version} needs API ${m.minSdk}, this is ${installed.sdkInt}: not downloaded")
                // A different offer is dropped. An offer already in NEEDS_ANDROID is kept, so the
                // notice stays up across checks.
                if (offer != null && phase != Phase.NEEDS_ANDROID) clearOffer()
                // Shown once per version. For example, 2.0 needing a newer API sets the offer the
                // first time. After dismiss() sets IDLE, the next check of 2.0 clears the offer
                // and does not set it again, because K_SDK_NOTICE already holds 2.0.
                if (prefs.getString(K_SDK_NOTICE, null) != m.version) {
                    prefs.edit().putString(K_SDK_NOTICE, m.version).apply()
                    offer = m
                    phase = Phase.NEEDS_ANDROID
                }
            }
            is Verdict.ManualOnly -> {
                // A below-minVersion release is kept as the offer: the UI blocks on it.
                val m = v.manifest
                log("${m.version} needs at least ${m.minVersion} installed (have ${installed.versionName}): manual download only (blocks the app)")
                // Only a manifest with different text replaces the offer. clearOffer() deletes the
                // old release's files.
                offer?.let { if (it.text != m.text) clearOffer() }
                offer = m
                phase = Phase.MANUAL
                // The stored ETag belonged to another file, so it is removed.
                prefs.edit().putString(K_MANIFEST, m.text).putString(K_SIGNATURE, signature).remove(K_ETAG).apply()
            }
            is Verdict.Offer -> {
                val m = v.manifest
                // The same manifest text means the same release, so the files and have are kept. A
                // manual or needs-android offer is rebuilt instead.
                if (offer?.text == m.text && phase != Phase.MANUAL && phase != Phase.NEEDS_ANDROID) {
                    log("offer ${m.version} unchanged (${phase.name.lowercase()}, $have / ${m.size}")
                    if (phase == Phase.IDLE || phase == Phase.FAILED) {
                        phase = Phase.AVAILABLE
                        message = null
                        detail = null
                    }
                } else {
                    if (offer != null) clearOffer()
                    log("offer ${m.version} (${m.versionCode}) ${m.arch}/${m.channel} ${m.size} B sha256 ${m.sha256.take(16)} " +
                        "mandatory=${m.mandatory} minVersion=${m.minVersion} minSdk=${m.minSdk} cert=${m.signingCertSha256?.take(16)}")
                    offer = m
                    prefs.edit().putString(K_MANIFEST, m.text).putString(K_SIGNATURE, signature).remove(K_ETAG).apply()
                    // Partial bytes left on disk by an earlier process are counted. For example, a
                    // 70 MB .part for a 60 MB size is capped at 60 MB, and fetch() later deletes
                    // it.
                    have = partFile(m).length().coerceAtMost(m.size)
                    phase = Phase.AVAILABLE
                }
                // A resume that already holds the whole file verifies with no network.
                if (phase == Phase.AVAILABLE && apkFile(m).isFile) verifyDownloaded(m)
                // The pump starts or holds the download under the current policy.
                pump("offer")
            }
        }
    }

    // ---------- stored offer ----------

    private fun restoreOffer() {
        val text = prefs.getString(K_MANIFEST, null)
        val sig = prefs.getString(K_SIGNATURE, null)
        // Set just before a session is committed. It is read here, after the restart, to tell
        // whether the update landed.
        val justInstalled = prefs.getString(K_INSTALLING, null)
        if (text != null && sig != null) {
            // Re-verified with the current key: an offer signed with another key is dropped.
            val m = try {
                UpdateRules.verifyAndParse(text, sig, cfg.publicKey, Ed25519)
            } catch (e: IllegalArgumentException) {
                log("stored manifest dropped: ${e.message}"); null
            }
            when (val v = m?.let { UpdateRules.evaluate(it, installed) }) {
                is Verdict.Offer -> {
                    offer = v.manifest
                    have = partFile(v.manifest).length().coerceAtMost(v.manifest.size)
                    phase = Phase.AVAILABLE
                    log("resuming the offer of ${v.manifest.version} ($have / ${v.manifest.size}" +
                        "${if (v.manifest.mandatory) ", mandatory" else ""}")
                    // A file verified before the restart is checked again, because files on disk
                    // are not trusted across restarts.
                    if (apkFile(v.manifest).isFile) verifyDownloaded(v.manifest)
                }
                is Verdict.ManualOnly -> {
                    // Kept, like a fresh check would keep it.
                    offer = v.manifest
                    phase = Phase.MANUAL
                    log("stored offer ${v.manifest.version}: this version is below its minVersion ${v.manifest.minVersion}")
                }
                is Verdict.NotNewer -> {
                    // The stored install name matches both the release and the running version:
                    // this start follows an install by the updater.
                    if (justInstalled == v.manifest.version && installed.versionName == v.manifest.version) {
                        justUpdated = v.manifest.version
                        // The "updated" notification may still be showing.
                        try {
                            // Any failure here is ignored. The notice is cosmetic.
                            ctx.getSystemService(NotificationManager::class.java)?.cancel(UpdateReceiver.NOTIFICATION_ID)
                        } catch (e: Exception) { }
                        log("updated: now running ${installed.versionName} (${installed.versionCode}), installed by the updater")
                    }
                    clearOffer()
                }
                else -> clearOffer()
            }
        }
        // Read only once: later starts of the same version report nothing.
        if (justInstalled != null) prefs.edit().remove(K_INSTALLING).apply()

        // Only the current offer's files stay ...
        val keep = offer?.sha256
        // Files are kept by sha256 prefix, so both the .part and the .apk of the current offer
        // stay, and every file stays nowhere else.
        dir.listFiles()?.forEach {
            if (keep == null || !it.name.startsWith(keep)) {
                log("deleting stale ${it.name}")
                it.delete()
            }
        }
        // ... and only its refusal record.
        if (keep == null || prefs.getString(K_SILENT_REFUSED, null) != keep)
            prefs.edit().remove(K_SILENT_REFUSED).apply()
    }

    private fun clearOffer() {
        // Cancelled and forgotten before the files go, so the worker's later progress and end
        // posts fail the identity check and are ignored.
        download?.cancel("offer dropped")
        download = null
        offer?.let {
            partFile(it).delete()
            apkFile(it).delete()
        }
        offer = null
        have = 0
        phase = Phase.IDLE
        wait = Wait.NONE
        userWaiting = false
        userMobileOk = false
        message = null
        detail = null
        // The stored offer goes too, so a restart does not bring it back.
        prefs.edit().remove(K_MANIFEST).remove(K_SIGNATURE).remove(K_ETAG).remove(K_SILENT_REFUSED).apply()
        UpdateReceiver.cancelReady(ctx)
    }

    // ---------- the downloader ----------

    private fun policy(): Policy {
        // The host's view wins. A host that returns null, or no host at all, falls back to the
        // system.
        host?.let { h -> h.updatePolicy()?.let { return it } }
        return systemPolicy()
    }

    private fun systemPolicy(): Policy {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val network = when {
            caps == null -> "none"
            // Any network that is unmetered, even temporarily, counts as "wifi", whatever its
            // transport.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED) -> "wifi"
            else -> "metered"
        }
        // Metered data allows a transfer only when UpdateJobs.allowMobileData() says so.
        val transfer = network == "wifi" || (network == "metered" && UpdateJobs.allowMobileData(ctx))
        val power = ctx.getSystemService(PowerManager::class.java)
        // foreground is always false here, so without a host a download runs under the background
        // rules.
        return Policy(network, transfer, power?.isPowerSaveMode == true, AppPresence.playbackOpen, false)
    }

    private fun waitReason(m: Manifest): Wait {
        val p = policy()
        // If free space cannot be read, it is taken as unlimited, so storage never blocks the
        // download.
        val free = try {
            StatFs(dir.path).availableBytes
        } catch (e: Exception) {
            Long.MAX_VALUE
        }
        // The remaining bytes, two more copies of the file and STORAGE_RESERVE. For example, a 100
        // MB release with 40 MB held needs 60 + 200 + 200 = 460 MB.
        val needed = (m.size - have) + 2 * m.size + STORAGE_RESERVE
        val w = UpdatePolicy.waitReason(
            foreground = p.foreground,
            background = bgDone != null,
            playing = p.playing,
            network = p.network,
            transferAllowed = p.transferAllowed,
            userMobileOk = userMobileOk,
            powerSave = p.powerSave,
            userWaiting = userWaiting,
            freeBytes = free,
            needBytes = needed,
            retryPending = SystemClock.elapsedRealtime() < retryAt,
            blocked = blockedSha == m.sha256,
        )
        // The shortfall for the UI. With the 460 MB above and 300 MB free, needBytes is 160 MB,
        // and it is 0 for any other wait.
        needBytes = if (w == Wait.STORAGE) (needed - free).coerceAtLeast(0) else 0
        return w
    }

    /** The single reconciliation point: called on every change of state, network,
     *  power, playback, transfer dispatch and interruption. */
    private fun pump(why: String) {
        // Only an offer in AVAILABLE or DOWNLOADING is reconciled. Verification, install and the
        // terminal phases are left alone.
        val m = offer ?: return
        if (phase != Phase.AVAILABLE && phase != Phase.DOWNLOADING) return
        val w = waitReason(m)
        if (w != Wait.NONE) {
            download?.let {
                log("download paused at ${have} / ${m.size}${w.name.lowercase()} ($why)")
                // Cancelled with the wait's name. The worker ends as "cancelled" and keeps its
                // partial file.
                it.cancel(w.name)
            }
            download = null
            // Emits only when the phase or the wait changed, so repeated pumps under the same wait
            // do not flood the host.
            if (phase != Phase.AVAILABLE || wait != w) {
                phase = Phase.AVAILABLE
                wait = w
                emit()
            }
            if (w == Wait.RETRY && retryAt > 0) {
                main.removeCallbacks(pumpRunnable)
                // Wakes the pump once the backoff has passed, with 50 ms more so elapsedRealtime
                // is past retryAt. For example, retryAt 10 s ahead posts the pump in 10.05 s.
                main.postDelayed(pumpRunnable, retryAt - SystemClock.elapsedRealtime() + 50)
            }
            // A background run decides what to do with the wait.
            bgStepSoon()
            return
        }
        // A worker already running is left as it is, so a pump never starts a second one.
        if (download == null) {
            wait = Wait.NONE
            phase = Phase.DOWNLOADING
            val d = Download(m)
            download = d
            log("download ${if (have > 0) "resumes at $have" else "starts"} / ${m.size}" +
                "$why${if (bgDone != null) ", background" else ""})")
            // The single io thread runs it after any verification or commit already queued.
            io.execute(d)
            emit()
        }
    }

    private val pumpRunnable = Runnable { pump("retry") }

    /**
     * Runs on the io thread. It touches the updater's state only through main.post, and it reads
     * prefs and the manifest.
     */
    private inner class Download(val m: Manifest) : Runnable {
        @Volatile var cancelled: String? = null
        @Volatile var conn: HttpURLConnection? = null

        fun cancel(why: String) {
            cancelled = why
            // Disconnecting unblocks a read that is waiting on the network. The read then usually
            // throws, which run() maps to "cancelled".
            try { conn?.disconnect() } catch (e: Exception) { }
        }

        override fun run() {
            var outcome: String
            var error: String? = null
            try {
                outcome = fetch()
            } catch (e: CorruptDownload) {
                outcome = "corrupt"
                error = e.message
            } catch (e: IOException) {
                outcome = "error"
                error = e.toString()
            } catch (e: Exception) {
                outcome = "error"
                error = e.toString()
            }
            // A cancel overrides the outcome, so the exception that the disconnect caused does not
            // count as a failure. A corrupt result is kept, so the file is still blocked.
            if (cancelled != null && outcome != "corrupt") outcome = "cancelled"
            main.post { onDownloadEnded(this, outcome, error) }
        }

        private fun fetch(): String {
            val part = partFile(m)
            var pos = part.length()
            // A partial file longer than the release cannot be part of it, so it is deleted and
            // the download starts over.
            if (pos > m.size) {
                part.delete()
                pos = 0
            }
            // A complete .part is returned as done without a request. For example, a process
            // killed right after the last byte verifies on its next pump.
            if (pos == m.size) return "done" // a crash after the last byte: verify again
            var url = downloadUrl(m.file)
            var restarted = false
            var hops = 0
            while (cancelled == null) {
                val c = open(url)
                conn = c
                // Identity encoding keeps the byte offsets of Range and Content-Range equal to
                // file offsets.
                c.setRequestProperty("Accept-Encoding", "identity")
                val etag = prefs.getString(K_ETAG, null)
                if (pos > 0) {
                    c.setRequestProperty("Range", "bytes=$pos-")
                    // With If-Range, a changed file gets a full 200 back instead of a range that
                    // would be spliced onto old bytes.
                    if (etag != null) c.setRequestProperty("If-Range", etag)
                }
                val code = c.responseCode
                log("download: GET ${m.file}${if (pos > 0) " from $pos" else ""} -> $code")
                when {
                    code == 416 -> {
                        c.disconnect()
                        // One restart from zero is allowed. A second 416 becomes an IOException
                        // and a backoff retry.
                        if (restarted) throw IOException("416 twice")
                        log("download: 416, the partial file does not fit the release: starting over")
                        part.delete()
                        pos = 0
                        restarted = true
                        postHave(pos)
                        continue
                    }
                    code == 404 || code == 410 -> {
                        c.disconnect()
                        // The outcome is "withdrawn", and onDownloadEnded() drops the offer
                        // without a retry.
                        return "withdrawn" // not retried: the offer is forgotten
                    }
                    code == 301 || code == 302 || code == 303 || code == 307 || code == 308 -> {
                        val loc = c.getHeaderField("Location")
                        c.disconnect()
                        if (loc == null) throw IOException("redirect without Location")
                        // A relative Location resolves against the URL that was just requested.
                        val next = URL(URL(url), loc) // relative locations resolve against the current URL
                        val from = URL(url)
                        // Same origin only (scheme, host and port), at most three hops.
                        if (next.protocol != from.protocol || next.host != from.host ||
                            next.port != from.port || ++hops > 3)
                            throw IOException("redirect to another origin refused: $next")
                        url = next.toString()
                        continue
                    }
                    // Only 200 and 206 go on to the body. Every other code is an IOException that
                    // the backoff retries.
                    code == 200 || code == 206 -> Unit
                    else -> {
                        c.disconnect()
                        throw IOException("HTTP $code")
                    }
                }
                val etagNow = c.getHeaderField("ETag")
                // Kept for the If-Range of the next resume. clearOffer() and a new offer remove
                // it.
                if (etagNow != null) prefs.edit().putString(K_ETAG, etagNow).apply()
                // A 206 must continue the partial file of this release.
                var append = true
                if (code == 206) {
                    val cr = c.getHeaderField("Content-Range") ?: ""
                    val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").find(cr)
                    val start = range?.groupValues?.get(1)?.toLongOrNull()
                    val total = range?.groupValues?.get(3)?.toLongOrNull()
                    // The range must start at the current offset and name the release's size. For
                    // example, with pos 1000 and size 5000, "bytes 1000-4999/5000" is accepted.
                    val ok = start == pos && total == m.size
                    if (!ok) {
                        c.disconnect()
                        // As with 416, one restart is allowed, then an IOException.
                        if (restarted) throw IOException("bad Content-Range $cr")
                        log("download: Content-Range $cr does not continue $pos / ${m.size}: starting over")
                        part.delete()
                        restarted = true
                        pos = 0
                        postHave(pos)
                        continue
                    }
                } else {
                    // A 200 carries the whole file: the partial file is rewritten
                    // from the start, and the sha256 is checked over all of it.
                    append = false
                    val len = c.contentLengthLong
                    // A length that differs from the manifest size is corrupt at once. An unknown
                    // length, -1, is checked byte by byte below instead.
                    if (len >= 0 && len != m.size) {
                        c.disconnect()
                        corrupt("Content-Length $len, manifest size ${m.size}")
                    }
                    if (pos > 0) log("download: the server sent the whole file (If-Range did not match): starting over")
                    // Counting starts again from 0 because append is false and the file is
                    // rewritten.
                    pos = 0
                }
                c.inputStream.use { input ->
                    FileOutputStream(part, append).use { out ->
                        val buf = ByteArray(if (cfg.maxBytesPerSec > 0) 16 * 1024 else 64 * 1024)
                        var lastPost = 0L
                        var window = pos
                        var t0 = SystemClock.elapsedRealtime()
                        while (true) {
                            // Checked on each buffer, so a pause takes effect within one read.
                            if (cancelled != null) return "cancelled"
                            val n = input.read(buf)
                            if (n < 0) break
                            pos += n
                            // Checked before the write, so the partial file never grows past the
                            // release size.
                            if (pos > m.size) corrupt("the server sent more than ${m.size}")
                            out.write(buf, 0, n)
                            val now = SystemClock.elapsedRealtime()
                            // Progress is posted at most every 250 ms, to keep main-thread posts
                            // few.
                            if (now - lastPost >= 250) {
                                lastPost = now
                                postHave(pos)
                            }
                            if (cfg.maxBytesPerSec > 0) {
                                // window is the offset where this response began, so resumed bytes
                                // do not count. At 1,000,000 B/s, 500,000 bytes earn 500 ms, and
                                // with 200 ms gone the thread sleeps 300 ms.
                                val earned = (pos - window) * 1000 / cfg.maxBytesPerSec
                                val ahead = earned - (now - t0)
                                if (ahead > 0) Thread.sleep(ahead)
                            }
                        }
                        // Flushed to the device before close, so verification reads the bytes from
                        // disk even after a crash.
                        out.fd.sync()
                    }
                }
                c.disconnect()
                postHave(pos)
                // A short body is an IOException. The partial file stays, so the backoff retry
                // resumes from pos.
                if (pos != m.size) throw IOException("connection closed at $pos / ${m.size}")
                return "done"
            }
            // The loop ends only when cancelled is set before a new request.
            return "cancelled"
        }

        private fun corrupt(why: String): Nothing = throw CorruptDownload(why)

        private fun postHave(n: Long) {
            // Posted with this worker, so onDownloadProgress ignores it once another download
            // replaced it.
            main.post { onDownloadProgress(this, n) }
        }
    }

    private fun onDownloadProgress(d: Download, n: Long) {
        // A stale worker's progress must not move have.
        if (download !== d) return
        have = n
        emit()
    }

    private fun onDownloadEnded(d: Download, outcome: String, error: String?) {
        // A worker that finished after a pause or a new offer is ignored, and the pump has already
        // decided what comes next.
        if (download !== d) return // a cancelled worker finishing after its offer was dropped
        download = null
        // With no offer left there is nothing to verify or retry.
        val m = offer ?: return
        when (outcome) {
            "done" -> {
                dlFailures = 0
                // The backoff resets and the whole .part goes to verification, where a failure
                // blocks the sha256.
                verifyDownloaded(m)
            }
            "cancelled" -> Unit // a deliberate pause: the pump decides the next wait
            "withdrawn" -> {
                // Not retried on purpose: the release is gone.
                log("ERROR download: the release ${m.file} was withdrawn (404); forgetting it")
                clearOffer()
            }
            "corrupt" -> {
                log("ERROR download: $error")
                // This sha256 is not downloaded again until the next check,
                // and the partial file goes.
                blockedSha = m.sha256
                // The partial file goes, so a later download starts from zero.
                partFile(m).delete()
                have = 0
                fail(Msg.DOWNLOAD_FAILED, error)
            }
            else -> {
                // Exponential backoff: 5 s doubling, at most 5 min.
                val backoff = minOf(5_000L shl minOf(dlFailures++, 6), 300_000L)
                retryAt = SystemClock.elapsedRealtime() + backoff
                log("download interrupted at $have / ${m.size}$error; retry $dlFailures" +
                    "${backoff / 1000}")
                // Back to AVAILABLE, so the pump sees Wait.RETRY while elapsedRealtime is below
                // retryAt and schedules pumpRunnable.
                phase = Phase.AVAILABLE
                pump("interrupted")
            }
        }
        emit()
    }

    // ---------- verification ----------

    private fun verifyDownloaded(m: Manifest) {
        // VERIFYING keeps pump() from starting a download while the io thread checks the file.
        phase = Phase.VERIFYING
        emit()
        io.execute {
            val part = partFile(m)
            val apk = apkFile(m)
            // After a restart the file may already be the .apk. A fresh download is still the
            // .part.
            val file = if (apk.isFile) apk else part
            val t0 = SystemClock.elapsedRealtime()
            var err: String? = null
            var errKind = Msg.VERIFY_FAILED
            var targetSdk = 0
            // Size first, so a file of the wrong length is not hashed.
            if (file.length() != m.size) err = "size ${file.length()}, manifest ${m.size}"
            else {
                val sha = sha256(file)
                if (sha != m.sha256) err = "sha256 $sha, manifest ${m.sha256}"
            }
            if (err == null && file == part) {
                // Only a .part that matched is renamed, so an .apk on disk has always matched the
                // manifest at least once.
                if (!part.renameTo(apk)) err = "cannot rename the download"
            }
            if (err == null) {
                val facts = apkFacts(apk)
                if (facts != null) targetSdk = facts.targetSdk
                // checkApk compares the package facts with the manifest, the installed signers and
                // this package name. An error here is a rejection, not a failed download.
                err = if (facts == null) "not a readable APK" else UpdateRules.checkApk(facts, m, installedSigners(), ctx.packageName)
                if (err != null) errKind = Msg.REJECTED
            }
            val ms = SystemClock.elapsedRealtime() - t0
            val result = err
            // Copied into vals so the main-thread lambda gets the final values.
            val sdk = targetSdk
            val kind = errKind
            main.post {
                // The offer changed during verification, so this result no longer applies.
                if (offer?.sha256 != m.sha256) return@post // the offer moved while verifying
                if (result == null) {
                    log("verified ${m.file}: size, sha256 and APK identity ok in $ms ms (targetSdk $sdk)")
                    have = m.size
                    readyTargetSdk = sdk
                    phase = Phase.READY
                    emit()
                    // A user already waiting, with the app attached, goes straight to install.
                    if (userWaiting && host != null) install()
                    bgStepSoon() // one step of a background run
                } else {
                    log("ERROR ${if (kind == Msg.REJECTED) "apk rejected" else "download verification failed"}: $result")
                    part.delete()
                    // Both files go, so the bad file is neither resumed nor installed.
                    apk.delete()
                    have = 0
                    // Blocks this sha256 until the next check, so the pump does not download it
                    // again.
                    blockedSha = m.sha256
                    fail(kind, result)
                }
            }
        }
    }

    /**
     * The identity check alone, repeated right before the session is committed.
     */
    private fun apkProblem(apk: File, m: Manifest): String? {
        val facts = apkFacts(apk) ?: return "not a readable APK"
        return UpdateRules.checkApk(facts, m, installedSigners(), ctx.packageName)
    }

    @Suppress("DEPRECATION")
    private fun apkFacts(apk: File): ApkFacts? {
        // API 28+: the current signers and, for a single signer, its rotation history.
        if (Build.VERSION.SDK_INT >= 28) {
            // Reads the archive's signers. For one signer that has rotated keys, the older
            // certificates are listed as history.
            val pi = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            val si = pi?.signingInfo
            if (pi != null && si != null) {
                val signers = si.apkContentsSigners.map { certSha(it) }
                val history = if (!si.hasMultipleSigners() && si.hasPastSigningCertificates())
                    si.signingCertificateHistory.map { certSha(it) } else emptyList()
                return ApkFacts(pi.packageName, pi.longVersionCode, pi.versionName, signers, history, pi.applicationInfo?.targetSdkVersion ?: 0)
            }
        }
        // Older API, or no signing info: the legacy signatures.
        val pi = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return null
        // getPackageArchiveInfo leaves the source paths unset.
        pi.applicationInfo?.sourceDir = apk.path
        pi.applicationInfo?.publicSourceDir = apk.path
        // Also reached on API 28+ when signingInfo was null, hence the version check here.
        val versionCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        return ApkFacts(pi.packageName, versionCode, pi.versionName, pi.signatures?.map { certSha(it) } ?: emptyList(),
            targetSdk = pi.applicationInfo?.targetSdkVersion ?: 0)
    }

    @Suppress("DEPRECATION")
    private fun installedSigners(): List<String> {
        if (Build.VERSION.SDK_INT >= 28) {
            // The running app's current signers, matched against the archive by checkApk.
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo?.let { si ->
                return si.apkContentsSigners.map { certSha(it) }
            }
        }
        // The legacy signatures. A null list gives an empty one.
        return pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)?.signatures?.map { certSha(it) } ?: emptyList()
    }

    // ---------- install ----------

    private fun canInstall(): Boolean = pm.canRequestPackageInstalls()

    /**
     * Acts only on READY or PERMISSION with an offer. Otherwise it returns and nothing changes.
     */
    private fun install() {
        val m = offer ?: return
        if (phase != Phase.READY && phase != Phase.PERMISSION) return
        // Playback blocks the install. The phase stays as it was, so the user can try again later.
        if (policy().playing) {
            log("install refused: a video is playing")
            return
        }
        // Without the install permission, the PERMISSION pane explains it. onResume() installs
        // once the permission is granted.
        if (!canInstall()) {
            log("install: needs the \"install unknown apps\" permission: explaining")
            phase = Phase.PERMISSION
            message = null
            emit()
            return
        }
        UpdateReceiver.cancelReady(ctx) // installing now beats notifying about it later
        phase = Phase.INSTALLING
        message = null
        userWaiting = true
        // A user-started install always shows the system confirmation if one is needed.
        quietInstall = false
        emit()
        commitAsync(m)
    }

    /** The background path: commits the verified file without the viewer; a
     *  pending user action is handled in onInstallStatus. */
    private fun installQuietly(m: Manifest) {
        // The background path: called only from bgDecide(), with the viewer not involved.
        phase = Phase.INSTALLING
        message = null
        quietInstall = true
        emit()
        commitAsync(m)
    }

    private fun commitAsync(m: Manifest) {
        val apk = apkFile(m)
        // On the io thread, behind any work already queued.
        io.execute {
            val err: String? = try {
                commitSession(apk, m)
            } catch (e: Exception) {
                e.toString()
            }
            main.post {
                // A null err means the session was committed. Its result arrives later in
                // onInstallStatus.
                if (err != null) {
                    log("ERROR install: $err")
                    phase = Phase.READY
                    message = Msg.INSTALL_FAILED
                    detail = err
                    // The file is gone, because commitSession deleted a rejected or changed file.
                    // The offer returns to AVAILABLE with its sha256 blocked until the next check.
                    if (!apk.isFile) {
                        blockedSha = m.sha256 // a deleted file is not installed again
                        phase = Phase.AVAILABLE
                    }
                    quietInstall = false
                    emit()
                }
                // A background run ends after the commit attempt either way, without a reschedule.
                if (bgDone != null) bgFinish(false)
            }
        }
    }

    private fun commitSession(apk: File, m: Manifest): String? {
        // Checked again before the session, because the file could change after it was verified.
        if (apk.length() != m.size) return "size changed"
        val problem = apkProblem(apk, m)
        if (problem != null) {
            apk.delete()
            return "apk rejected: $problem"
        }
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(m.size)
            // The install is marked as started by the user.
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // API 31+: install without the user's confirmation where the system allows it.
            if (Build.VERSION.SDK_INT >= 31)
                // Only a request. The status broadcast still reports STATUS_PENDING_USER_ACTION
                // when the system wants a confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // From here on, any failure abandons the session in the catch below.
        val id = installer.createSession(params)
        log("install: session $id for ${m.version}${if (quietInstall) " (background)" else ""}" +
            ", installer of record ${installerOfRecord()}" +
            (if (Build.VERSION.SDK_INT >= 34) ", update owner ${updateOwner()}" else "") +
            (if (Build.VERSION.SDK_INT >= 31) ", user action not required (requested)" else ""))
        val session = installer.openSession(id)
        try {
            // Streamed and hashed in one pass.
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(apk).use { input ->
                session.openWrite("base.apk", 0, m.size).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                    // The session's data is flushed before the hash is compared and the session is
                    // committed.
                    session.fsync(out)
                }
            }
            // What was committed is what was verified: a modified file is not installed.
            val committed = UpdateRules.hex(digest.digest())
            // A mismatch abandons the session and deletes the file. The caller then blocks the
            // sha256.
            if (committed != m.sha256) {
                session.abandon()
                apk.delete()
                return "the file changed before the install (sha256 $committed)"
            }
            // commit(), not apply(): stored before the session is committed.
            prefs.edit().putString(K_INSTALLING, m.version).commit()
            val intent = Intent(ctx, UpdateReceiver::class.java)
                .setAction(UpdateReceiver.ACTION_STATUS)
                .setPackage(ctx.packageName)
                .putExtra(UpdateReceiver.EXTRA_VERSION, m.version)
                .putExtra(UpdateReceiver.EXTRA_QUIET, quietInstall)
            // Mutable: the installer adds its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is the request code, so each session gets its own PendingIntent and
            // extras.
            val pi = PendingIntent.getBroadcast(ctx, id, intent, flags)
            session.commit(pi.intentSender)
            log("install: session $id committed")
            return null
        } catch (e: Exception) {
            // A failed abandon must not hide the original error, which is rethrown.
            try { session.abandon() } catch (ignore: Exception) { }
            throw e
        } finally {
            session.close() // the commit keeps it alive; the close only ends our handle
        }
    }

    @Suppress("DEPRECATION")
    private fun installerOfRecord(): String? = try {
        // The installing package is read from install source info on API 30+ and from the older
        // call before that. Any failure gives null.
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        else pm.getInstallerPackageName(ctx.packageName)
    } catch (e: Exception) { null }

    // Android 14+: the package that owns updates of this app, if any.
    private fun updateOwner(): String? = try {
        if (Build.VERSION.SDK_INT >= 34) pm.getInstallSourceInfo(ctx.packageName).updateOwnerPackageName else null
    } catch (e: Exception) { null }

    private fun otherUpdateOwner(): Boolean {
        // No update owner, or this app itself as the owner, means no other owner.
        val owner = updateOwner() ?: return false
        return owner != ctx.packageName
    }

    /** The status broadcast of a committed session. */
    fun onInstallStatus(status: Int, msg: String?, confirm: Intent?, sessionId: Int) {
        log("install status $status ${statusName(status)}${if (msg != null) ": $msg" else ""}")
        // The aborted status of a session abandoned here is expected, not a failure.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED && sessionId >= 0 && sessionId == abandonedSession) {
            log("install: session $sessionId was abandoned by us (the viewer installs it from the notification)")
            return
        }
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (confirm == null) {
                    failInstall(Msg.INSTALL_FAILED, "no confirmation intent")
                    return
                }
                // A quiet install never shows the confirmation by surprise. The session is
                // abandoned and the user is asked through a notification.
                if (quietInstall) {
                    // A background install never opens the confirmation by surprise.
                    quietInstall = false
                    abandonSession(sessionId)
                    if (canInstall()) {
                        // The refusal is recorded only when the permission was present. Otherwise
                        // the confirmation came from the missing permission, not from the system
                        // refusing a silent install.
                        offer?.let { prefs.edit().putString(K_SILENT_REFUSED, it.sha256).apply() }
                    }
                    phase = Phase.READY
                    log("background install needs the viewer: " +
                        if (notificationsAllowed(ctx)) "notification" else "the app's prompt at its next start")
                    // The flag tells the notification whether the permission is still missing.
                    offer?.let { UpdateReceiver.notifyReady(ctx, it.version, !canInstall()) }
                    emit()
                    return
                }
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // In front, the confirmation opens at once. Otherwise it waits in pendingConfirm
                // for onResume().
                if (host?.updatePolicy()?.foreground == true) {
                    host?.startInstallConfirmation(confirm)
                    return
                }
                pendingConfirm = confirm
            }
            PackageInstaller.STATUS_SUCCESS -> {
                log("installed (the system restarts the app)")
                // The system restarts the app, and the next start's restoreOffer() reports the
                // update.
                phase = Phase.IDLE
                emit()
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> failInstall(Msg.INSTALL_BLOCKED, msg)
            PackageInstaller.STATUS_FAILURE_ABORTED -> failInstall(Msg.INSTALL_ABORTED, msg)
            // INVALID, CONFLICT and INCOMPATIBLE mean the file itself is bad, so it is dropped and
            // its sha256 blocked.
            PackageInstaller.STATUS_FAILURE_INVALID -> failInstall(Msg.INSTALL_INVALID, msg, true)
            PackageInstaller.STATUS_FAILURE_CONFLICT -> failInstall(Msg.INSTALL_CONFLICT, msg, true)
            PackageInstaller.STATUS_FAILURE_STORAGE -> failInstall(Msg.INSTALL_STORAGE, msg)
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> failInstall(Msg.INSTALL_INCOMPATIBLE, msg, true)
            // The literal 8 below stands for this status on SDKs that lack the constant.
            STATUS_FAILURE_TIMEOUT -> failInstall(Msg.INSTALL_TIMEOUT, msg)
            else -> failInstall(Msg.INSTALL_FAILED, msg ?: "status $status")
        }
    }

    private fun abandonSession(id: Int) {
        if (id < 0) return
        // Recorded before the abandon, so the aborted status it causes is recognised in
        // onInstallStatus.
        abandonedSession = id
        try {
            pm.packageInstaller.abandonSession(id)
            log("install: session $id abandoned")
        } catch (e: Exception) {
            log("install: abandon $id: $e")
        }
    }

    /** [drop]: the file itself is bad, so it is deleted and not offered again. */
    private fun failInstall(kind: Msg, msg: String?, drop: Boolean = false) {
        // Cleared, so the next start does not report an update that failed.
        prefs.edit().remove(K_INSTALLING).apply()
        val wasQuiet = quietInstall
        quietInstall = false
        val m = offer
        if (drop && m != null) {
            apkFile(m).delete()
            partFile(m).delete()
            have = 0
            blockedSha = m.sha256
            phase = Phase.FAILED
        } else {
            // Without drop, a file still on disk stays READY so it can be installed again. Without
            // one, the offer goes IDLE.
            phase = if (m != null && apkFile(m).isFile) Phase.READY else Phase.IDLE
        }
        message = kind
        detail = msg
        // A failed user install keeps the user waiting, so the message shows. A failed quiet one
        // does not.
        userWaiting = !wasQuiet
        emit()
    }

    private fun fail(kind: Msg, why: String?) {
        // FAILED stays until retry() or dismiss(). pump() ignores this phase.
        phase = Phase.FAILED
        message = kind
        detail = why
        emit()
    }

    private fun emit() {
        // A detached updater still computes nothing for the UI.
        host?.onUpdateState(state())
        // Every change may unblock a background run, so a step is queued whenever a run is active.
        bgStepSoon()
    }

    /** Whether an install of the ready offer could run without the viewer. */
    private fun silentPredicted(): Boolean {
        val m = offer ?: return false
        // Predicted only once a verified file exists or its install is under way.
        if (phase != Phase.READY && phase != Phase.INSTALLING && phase != Phase.PERMISSION) return false
        // canRequestInstalls is forced to true: the prediction assumes the permission will be
        // granted, and asks only whether the rest of the facts allow a silent install.
        return UpdatePolicy.silentPossible(installFacts(m).copy(canRequestInstalls = true))
    }

    /**
     * The facts UpdatePolicy uses to decide on a silent install: the device SDK, the verified
     * targetSdk, the permission, another update owner, and a refusal recorded for this sha256.
     */
    private fun installFacts(m: Manifest) = UpdatePolicy.InstallFacts(
        sdk = Build.VERSION.SDK_INT,
        targetSdk = readyTargetSdk,
        canRequestInstalls = canInstall(),
        otherUpdateOwner = otherUpdateOwner(),
        silentRefusedBefore = prefs.getString(K_SILENT_REFUSED, null) == m.sha256,
    )

    /** The download finished away from the app: install silently, defer, or notify. */
    private fun bgDecide() {
        // Without an offer, the run ends.
        val m = offer ?: return bgFinish(false)
        val facts = installFacts(m)
        // The host's playback state is added to AppPresence's, so either one makes the app count
        // as playing.
        val playing = host?.updatePolicy()?.playing == true
        val now = UpdatePolicy.AppNow(
            AppPresence.visible,
            AppPresence.playbackOpen || playing,
            AppPresence.activityAlive,
            AppPresence.sinceActiveMs(),
            notificationsAllowed(ctx),
        )
        val graceMs = graceMs()
        val action = UpdatePolicy.backgroundAction(facts, now, graceMs)
        log("background: ${m.version} ready -> ${action.name.lowercase()} ($facts, $now, " +
            "installer of record ${installerOfRecord()})")
        when (action) {
            // The quiet install ends the run in commitAsync once it has been committed or has
            // failed, so bgFinish() is not called here.
            UpdatePolicy.BgAction.INSTALL_SILENTLY -> {
                installQuietly(m)
                return
            }
            UpdatePolicy.BgAction.DEFER_PLAYING, UpdatePolicy.BgAction.DEFER_IN_APP ->
                UpdateJobs.retry(ctx, UpdatePolicy.DEFER_RETRY_MS, false, action.name.lowercase())
            UpdatePolicy.BgAction.DEFER_RECENT ->
                UpdateJobs.retry(ctx, 5_000 + (graceMs - now.sinceActiveMs).coerceAtLeast(0), false, "the app was used recently")
            UpdatePolicy.BgAction.NOTIFY ->
                UpdateReceiver.notifyReady(ctx, m.version, !canInstall())
            UpdatePolicy.BgAction.PROMPT_AT_START ->
                log("background: no notification permission: the app offers it at its next start")
        }
        bgFinish(false)
    }

    /** How long after the app was last used a background install waits. */
    private fun graceMs(): Long = UpdatePolicy.BACKGROUND_GRACE_MS

    // ---------- helpers ----------

    private fun checkUrl(): String {
        // Every text value is URI-encoded. versionCode is a number, so it goes in as it is.
        val query = "platform=android&arch=${enc(installed.arch)}&channel=${enc(installed.channel)}" +
            "&version=${enc(installed.versionName)}&versionCode=${installed.versionCode}"
        return cfg.api.trimEnd(*charArrayOf()) + "/api/desktop/update?" + query
    }

    /**
     * The release page for manual installs. The channel is added only when it is not "stable".
     */
    fun latestUrl(): String {
        val base = cfg.api.trimEnd(*charArrayOf())
        return base + "/api/desktop/latest?platform=android&arch=" + enc(installed.arch) +
            (if (installed.channel != "stable") "&channel=" + enc(installed.channel) else "")
    }

    /**
     * The file name is encoded as one path segment.
     */
    private fun downloadUrl(file: String): String =
        cfg.api.trimEnd(*charArrayOf()) + "/api/desktop/download/" + Uri.encode(file)

    /** https only; plain http only to a local host, and only when the config allows it. */
    private fun open(url: String, connectMs: Int = 15_000, readMs: Int = 30_000): HttpURLConnection {
        val u = URL(url)
        // https always passes. http passes only with allowCleartext and a host in LOCAL_HOSTS, and
        // config() always passes allowCleartext as false.
        if (u.protocol != "https" && (!cfg.allowCleartext || u.protocol != "http" || u.host !in LOCAL_HOSTS))
            throw IOException("refusing $url: https only")
        val c = u.openConnection() as HttpURLConnection
        // Redirects are off, so fetch() follows them itself and can refuse another origin.
        c.instanceFollowRedirects = false
        c.useCaches = false
        c.connectTimeout = connectMs
        c.readTimeout = readMs
        c.setRequestProperty("User-Agent", userAgent)
        return c
    }

    private fun readCapped(s: InputStream, max: Int): String = s.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Throws as soon as more than max bytes were read, so at most max plus one buffer is
            // ever held.
            if (out.size() > max) throw IOException("response larger than $max")
        }
        out.toString("UTF-8")
    }

    /**
     * Named by sha256, so two releases never share a partial file.
     */
    private fun partFile(m: Manifest): File = File(dir, m.sha256 + ".part")

    private fun apkFile(m: Manifest): File = File(dir, m.sha256 + ".apk")

    @Suppress("DEPRECATION")
    private fun installedInfo(): Installed {
        val pi = pm.getPackageInfo(ctx.packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        // A null versionName becomes an empty string, which check() then refuses as not semver.
        return Installed(pi.versionName ?: "", versionCode, cfg.arch, cfg.channel, Build.VERSION.SDK_INT)
    }

    companion object {
        private const val TAG = "ahd-update"

        /** Cap on one background run. */
        private const val BG_MAX_MS = 540_000L // 9 min

        /** Whether background runs may start. */
        fun backgroundAllowed(ctx: Context): Boolean {
            // Returns true on every call, so obtainForBackground() is gated only by config().
            return true
        }

        /** POST_NOTIFICATIONS is a runtime permission from API 33; notifications may also be off. */
        fun notificationsAllowed(ctx: Context): Boolean {
            // On API 33+ the runtime permission is checked first. Then the app-level notification
            // switch must be on.
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            return ctx.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
        }

        /** Hosts allowed over plain http when the config allows cleartext. */
        val LOCAL_HOSTS = setOf("localhost", "", "10.0.2.2")

        /**
         * Sent with every request. obtainForBackground() replaces it.
         */
        var userAgent = "CalvaVelAndroid"

        // Short timeouts for the check; the download uses 15/30 s.
        private const val CHECK_CONNECT_MS = 6000
        /**
         * The check uses 6 s to connect and 8 s to read, shorter than the download's defaults.
         */
        private const val CHECK_READ_MS = 8000

        private const val MAX_BODY = 256 * 1024
        /**
         * STORAGE_RESERVE is 200 MiB kept free beyond the download's needs in waitReason.
         */
        private const val STORAGE_RESERVE = 200L * 1024 * 1024

        private const val K_MANIFEST = "manifest"
        private const val K_SIGNATURE = "signature"
        private const val K_ETAG = "etag"
        private const val K_NEXT_CHECK = "nextCheck"

        private const val K_LAST_CHECK = "lastCheck"
        private const val K_SDK_NOTICE = "sdkNotice"
        /**
         * Public, so the install status receiver can read or clear it.
         */
        const val K_INSTALLING = "installing"

        // sha256 of an APK whose background install needed the viewer.
        private const val K_SILENT_REFUSED = "silentRefused"

        /**
         * The file that holds every K_ key above.
         */
        const val PREFS = "update"

        const val FIRST_DELAY_MS = 0L

        const val DBG_API = ""
        const val DBG_KEY = ""
        const val DBG_PROBE_SILENT = "dbgProbeSilent"
        const val DBG_GRACE = "dbgGraceSec"

        @Volatile
        var current: Updater? = null
            private set

        /** The app's instance, created on first use. */
        fun obtain(ctx: Context, cfg: Config, host: Host): Updater {
            // The first call creates the updater and starts it for the app. Every call attaches
            // the host and may schedule a check.
            val u = current ?: Updater(ctx.applicationContext, cfg).also { current = it; it.start(true) }
            u.attach(host, appStart = true)
            return u
        }

        /** The release configuration; null when the public key is not 32 bytes. */
        fun config(
            ctx: Context,
            firstDelayMs: Long = FIRST_DELAY_MS,
            checkNow: Boolean = false,
            maxBytesPerSec: Long = 0,
        ): Config? {
            val keyBytes = try {
                // An undecodable key becomes empty, so the size check below turns updates off
                // instead of throwing.
                Base64.decode(BuildConfig.UPDATE_PUBLIC_KEY, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                ByteArray(0)
            }
            // An Ed25519 public key is 32 bytes, so any other length disables updates.
            if (keyBytes.size != 32) {
                Log.e(TAG, "update: ERROR public key is ${keyBytes.size} bytes: updates off")
                return null
            }
            // allowCleartext is always false here, so release builds fetch only over https.
            return Config(BuildConfig.UPDATE_API, keyBytes, BuildConfig.UPDATE_CHANNEL, buildArch(ctx), firstDelayMs, checkNow, false, maxBytesPerSec)
        }

        /** The instance for a background job; null when updates are off. */
        fun obtainForBackground(ctx: Context): Updater? {
            // An instance made by the app is reused, so a job and the app share one state.
            current?.let { return it }
            if (!backgroundAllowed(ctx)) return null
            val cfg = config(ctx) ?: return null
            // Taken from MainActivity before the instance is created, so every request from the
            // job carries it.
            userAgent = MainActivity.nativeUserAgent()
            return Updater(ctx.applicationContext, cfg).also { current = it; it.start(false) }
        }

        /** The ABI found in the native library directory, else the device's first ABI. */
        fun buildArch(ctx: Context): String {
            val libDir = File(ctx.applicationInfo.nativeLibraryDir ?: "")
            // The first supported ABI whose core library with that ABI suffix is in the native
            // library directory.
            val packaged = Build.SUPPORTED_ABIS.firstOrNull { File(libDir, "libQt6Core_$it.so").isFile }
            // Without such a library, the device's first ABI is used, and an empty string if there
            // is none.
            return packaged ?: Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        }

        /**
         * The SHA-256 of the certificate's encoded bytes, hex-encoded, so it can be compared with
         * signingCertSha256 and the installed signers.
         */
        fun certSha(s: Signature): String =
            UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

        /**
         * Streams the file in 256 KiB chunks, so a large APK is never held in memory.
         */
        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(f).use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return UpdateRules.hex(md.digest())
        }

        /**
         * The first 12 hex characters (6 bytes) of the key, to identify it in logs.
         */
        fun keyId(k: ByteArray): String = UpdateRules.hex(k).take(12)

        private fun enc(s: String): String = Uri.encode(s)

        fun log(s: String): Int = Log.i(TAG, "update: $s")

        /**
         * Names for the log line only. A status that is not listed shows as "?".
         */
        fun statusName(s: Int): String = when (s) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> "PENDING_USER_ACTION"
            PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
            PackageInstaller.STATUS_FAILURE -> "FAILURE"
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "FAILURE_BLOCKED"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "FAILURE_ABORTED"
            PackageInstaller.STATUS_FAILURE_INVALID -> "FAILURE_INVALID"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "FAILURE_CONFLICT"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "FAILURE_STORAGE"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "FAILURE_INCOMPATIBLE"
            STATUS_FAILURE_TIMEOUT -> "FAILURE_TIMEOUT"
            else -> "?"
        }

        // PackageInstaller.STATUS_FAILURE_TIMEOUT, absent from older SDKs.
        private const val STATUS_FAILURE_TIMEOUT = 8
    }
}
