// Stands in for the AppUpdater library (com.github.javiersantos:AppUpdater): what the store's update check found.
package com.github.javiersantos.appupdater.objects;

public class Update {

    private final String latestVersion;

    public Update(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    /** The version name the store offers, e.g. "1.2.0". */
    public String getLatestVersion() {
        return latestVersion;
    }
}
