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
        // names are compared whole, so "Mail" is still added when "Gmail" is already listed;
        // appNames must be non-null.
        if (!hasAppName(appName))
            appNames = String.format("%s, %s", appNames, appName);
    }

    private boolean hasAppName(String appName) {
        for (String name : appNames.split(","))
            if (name.trim().equals(appName))
                return true;
        return false;
    }
}
