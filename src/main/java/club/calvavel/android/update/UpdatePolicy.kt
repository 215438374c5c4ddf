package club.calvavel.android.update

object UpdatePolicy {

    // background grace: silent-install device with an alive activity whose
    // last active moment is within this window → DEFER_RECENT
    const val BACKGROUND_GRACE_MS = 5 * 60_000L

    // periodic check rhythm: every 6 h, ±30 min
    const val CHECK_INTERVAL_MS = 6 * 60 * 60_000L
    const val JITTER_MS = 30 * 60_000L
    // failed-check retry: 30 min, up to 3 quick retries
    const val RETRY_MS = 30 * 60_000L
    const val MAX_QUICK_RETRIES = 3
    // retry delay after a deferral
    const val DEFER_RETRY_MS = 15 * 60_000L
    // how long the start holds for a running check
    const val START_HOLD_MS = 2500L

    /**
     * Up to MAX_QUICK_RETRIES failures in a row retry after 30 min; the fourth and later fall back
     * to the normal rhythm. The jitter is clamped, so 45 min gives 6 h 30 min and -10 min gives 5
     * h 50 min.
     */
    fun nextCheckDelay(failed: Boolean, failStreak: Int, jitter: Long): Long =
        if (failed && failStreak <= MAX_QUICK_RETRIES) RETRY_MS
        else CHECK_INTERVAL_MS + jitter.coerceIn(-JITTER_MS, JITTER_MS)

    // why the APK download must wait. chain order:
    // blocked → world → playback → network → metered → power → space → retry.
    fun waitReason(
        foreground: Boolean, background: Boolean, playing: Boolean,
        network: String, transferAllowed: Boolean, userMobileOk: Boolean,
        powerSave: Boolean, userWaiting: Boolean, freeBytes: Long, needBytes: Long,
        retryPending: Boolean, blocked: Boolean,
    ): Wait = when {
        // Checked first, so a blocked download reports RETRY even when offline or playing.
        blocked -> Wait.RETRY
        !foreground && !background -> Wait.BACKGROUND
        playing -> Wait.PLAYBACK
        network == "none" -> Wait.NETWORK
        // A metered network only waits when neither the transfer flag nor the user allows mobile
        // data.
        network == "metered" && !transferAllowed && !userMobileOk -> Wait.METERED
        // Power saving is ignored while the user is waiting for the update.
        powerSave && !userWaiting -> Wait.POWER
        freeBytes < needBytes -> Wait.STORAGE
        retryPending -> Wait.RETRY
        else -> Wait.NONE
    }

    // Smallest targetSdk the silent-update path needs at API `sdk`;
    // null where no silent path is used.
    fun silentMinTarget(sdk: Int): Int? = when {
        // Example: API 35 needs targetSdk 33 and API 36 needs 34. Below API 31 there is no silent
        // path.
        sdk < 31 -> null
        sdk <= 32 -> 29
        sdk == 33 -> 30
        sdk == 34 -> 31
        else -> sdk - 2
    }

    // the facts that decide whether this build can take the silent
    // install path on this device
    data class InstallFacts(
        val sdk: Int,
        val targetSdk: Int,
        val canRequestInstalls: Boolean, // this app has the install permission
        val otherUpdateOwner: Boolean,   // another app is the update owner
        val silentRefusedBefore: Boolean, // a silent install was refused on this device before
    )

    fun silentPossible(f: InstallFacts): Boolean {
        /**
         * A null minimum means no silent path on this API level.
         */
        val min = silentMinTarget(f.sdk) ?: return false
        return f.targetSdk >= min &&
            f.canRequestInstalls &&
            !f.otherUpdateOwner &&
            !f.silentRefusedBefore
    }

    // the app's current state, as seen by a background install decision
    data class AppNow(
        val visible: Boolean,           // an activity is on screen
        val playbackOpen: Boolean,      // the player is open
        val activityAlive: Boolean,     // an activity of the app still exists
        val sinceActiveMs: Long,        // ms since that activity was last active
        val notificationsAllowed: Boolean,
    )

    enum class BgAction {
        INSTALL_SILENTLY,
        DEFER_PLAYING,
        DEFER_IN_APP,
        DEFER_RECENT,
        NOTIFY,
        PROMPT_AT_START,
    }

    // what to do with a staged update on a background opportunity
    fun backgroundAction(
        f: InstallFacts,
        now: AppNow,
        graceMs: Long = BACKGROUND_GRACE_MS,
    ): BgAction = when {
        // Order matters: an open player or a visible app defers before the silent check, so
        // neither case ever notifies.
        now.playbackOpen -> BgAction.DEFER_PLAYING
        now.visible -> BgAction.DEFER_IN_APP
        // no silent path: notify, or offer the update at the next start
        !silentPossible(f) -> if (now.notificationsAllowed) BgAction.NOTIFY
            else BgAction.PROMPT_AT_START
        // the app was active only a moment ago
        now.activityAlive && now.sinceActiveMs < graceMs -> BgAction.DEFER_RECENT
        else -> BgAction.INSTALL_SILENTLY
    }

    // update gate, derived from the fresh (check, offer) pair and apkReady;
    // the decision is never stored.
    enum class CheckState { PENDING, OK, FAILED }
    enum class OfferKind { NONE, OPTIONAL, MANDATORY, BELOW_MIN, NEEDS_ANDROID }
    enum class Block { NONE, UPDATE, MANUAL }

    /**
     * BELOW_MIN blocks whatever the check state. OPTIONAL, NEEDS_ANDROID and NONE never block.
     */
    fun gate(check: CheckState, offer: OfferKind, apkReady: Boolean): Block = when (offer) {
        OfferKind.BELOW_MIN -> Block.MANUAL // below the minimum: manual update only
        OfferKind.MANDATORY -> when (check) {
            CheckState.OK, CheckState.PENDING -> Block.UPDATE
            CheckState.FAILED ->
                if (apkReady) Block.UPDATE // a downloaded APK can still be installed
                else Block.NONE // failed check, no APK: don't block
        }
        else -> Block.NONE
    }

    // while the player is open, never show the block
    fun showBlock(block: Block, playbackOpen: Boolean): Boolean =
        block != Block.NONE && !playbackOpen

    // start the site only when nothing blocks and no check is running,
    // unless the hold is over
    fun startSite(block: Block, checking: Boolean, holdOver: Boolean): Boolean =
        block == Block.NONE && (!checking || holdOver)

    // due on the first run, after the clock went back, or once the next
    // check time has passed
    fun checkDue(now: Long, lastCheck: Long, nextCheck: Long): Boolean =
        lastCheck == 0L || lastCheck > now || nextCheck <= now
}
