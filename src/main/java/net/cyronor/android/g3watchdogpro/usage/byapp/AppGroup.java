package net.cyronor.android.g3watchdogpro.usage.byapp;

/**
 * A labelled group of app names under one uid, with a back-reference to its owner.
 */
public final class AppGroup {
    public int appUid;
    public String label;
    public String appNames; // app names separated by comma
    final AppUsageManager owner;

    public AppGroup(AppUsageManager owner, int uid, String label, String appNames)
    {
        this.owner = owner;
        this.appUid = uid;
        this.label = label;
        this.appNames = appNames;
    }

    /**
     * Appends specified app name to group, unless it is already present.
     */
    public final void addAppName(String appName) {
        assert appName != null;
        // contains is a substring test, so "Mail" is not added when "Gmail" is already listed;
        // appNames must be non-null.
        if (!appNames.contains(appName))
            appNames = String.format("%s, %s", appNames, appName);
    }
}
