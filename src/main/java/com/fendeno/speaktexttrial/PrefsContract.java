package com.fendeno.speaktexttrial;

/**
 * Centralized SharedPreferences keys for the app rating prompt
 *
 */
public class PrefsContract {

    /**
     * The name of the preferences file
     */
    public static final String SHARED_PREFS_NAME = "apprate_prefs";

    /**
     * The amount of times the app has been launched
     */
    public static final String PREF_LAUNCH_COUNT = "launch_count";

    /**
     * The date the app was first launched
     */
    public static final String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";

    /**
     * Variable to determine if the "never show again"
     * option has been selected on the dialog
     */
    public static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";

    /**
     * Variable to determine if we wish to display the
     * rate dialog if the app has crashed
     */
    public static final String PREF_DONT_SHOW_IF_CRASHED = "pref_dont_show_if_crashed";

    /**
     * Variable set to true if the app has previously crashed
     */
    public static final String PREF_APP_HAS_CRASHED = "pref_app_has_crashed";
}
