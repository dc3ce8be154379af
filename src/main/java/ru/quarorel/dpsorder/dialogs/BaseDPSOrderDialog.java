package ru.quarorel.dpsorder.dialogs;

import androidx.fragment.app.DialogFragment;

import ru.quarorel.dpsorder.utils.Logger;

/**
 * Base of the app's dialogs. The page view is written to the log.
 */
public abstract class BaseDPSOrderDialog extends DialogFragment {

    protected void trackPage(String page) {
        Logger.i("DPSO", "page: " + page);
    }
}
