// Stands in for the AppUpdater library (com.github.javiersantos:AppUpdater): why the store's update check failed.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    /** The store could not be reached (no store version is set, see AppUpdaterUtils). */
    NETWORK_NOT_AVAILABLE
}
