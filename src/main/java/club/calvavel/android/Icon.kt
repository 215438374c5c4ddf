/*
 * Names the player control glyphs, from playback to picture-in-picture.
 */
package club.calvavel.android

enum class Icon { PLAY, PAUSE, BACK10, FWD10, FULLSCREEN, EXIT_FULLSCREEN, TRACKS, NEXT, PIP }
