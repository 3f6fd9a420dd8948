package app.activity;

/**
 * Marks an activity that plays content behind the parental-control PIN or the age check; while
 * one is on top, a cast session's PIN and age confirmation are carried over to the content.
 */
public interface PinProtectedActivity {
}
