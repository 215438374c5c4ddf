/*
 * A plain enum of eight constants; reordering them changes their ordinal values.
 */
package club.calvavel.android.update

enum class Wait {
    NONE,
    NETWORK,
    METERED,
    POWER,
    STORAGE,
    PLAYBACK,
    BACKGROUND,
    RETRY,
}
