/*
 * Qt6Core stand-in: an empty library, built as libQt6Core_armeabi-v7a.so, for running the app
 * under Robolectric. NativePlayer.load() only needs System.loadLibrary("Qt6Core_<abi>") to succeed
 * for the first ABI Build.SUPPORTED_ABIS lists there (armeabi-v7a); the ahplayer stand-in uses
 * nothing from it.
 */
const char ahd_qt6core_stand_in[] = "Qt6Core stand-in (empty)";
