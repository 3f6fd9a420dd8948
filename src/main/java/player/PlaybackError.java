/*
 * A fixed set of playback error kinds, each declared with a title and a message; the constructor
 * stores neither, so only the constant itself reaches showPlayerError through PlayerErrorTask.
 */
package player;

public enum PlaybackError {


	 GENERIC_ERROR( "Playback Error",
        "Sorry, a playback error occurred. Please try again."),

    NETWORK_ERROR( "We're not feeling much of a connection",
        "Check your Internet or Wi-Fi and try again."),

    DEVICE_FATAL_ERROR( "THERE APPEARS TO BE A PLAYBACK ERROR",
        "If this problem persists, please restart your device and try again."),

    UNSUPPORTED_PROACTIVE("WARNING", "Your Device Looks like not supporting Playback.\nHowever still you can go for Cast."),

    UNSUPPORTED_REACTIVE( "ERROR",
        "Looks Like Your Device doesn't support Playback"),

    NO_SHOW(null, null);


    PlaybackError( String errCode, String errMsg) {
    }

}
