/*
 * Fills one order's details from the Realm record whose id came in the id extra. updateStatus is
 * public, so a caller holding the screen can replace the status line later. The static formatDate
 * and statusText helpers are public and need no instance. statusText maps every unknown or null
 * code to "", and updateStatus treats "" as "keep the current text".
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * One past order: date, dishes, address, total and status. A status push updates the status.
 */
@EActivity(R.layout.activity_history_details)
public class ActivityHistoryDetails extends BaseDPSOrderActivity {

    /**
     * Order number: the Realm lookup key, and the number shown in the title.
     */
    @Extra
    int id;

    @ViewById
    TextView details_date, details_names, details_address, details_total, details_status;

    /** Order time in Russian, e.g. "05 июля 2021, 14:30". */
    public static String formatDate(String date) {
        // Joda's DateTime constructor parses the string as ISO-8601, so the stored date must be in
        // that form; anything else throws IllegalArgumentException.
        return DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm").withLocale(new Locale("ru", "RU")).print(new DateTime(date));
    }

    /** Text of a HistoryModel.STATUS_* code; "" for an unknown one. */
    public static String statusText(Context context, @Nullable Integer status) {
        // A null status gives "", the same as an unknown code.
        if (status == null) {
            return "";
        }
        switch (status) {
            case HistoryModel.STATUS_WAIT:
                return context.getString(R.string.history_status_wait);
            case HistoryModel.STATUS_CONFIRMED:
                return context.getString(R.string.history_status_confirmed);
            case HistoryModel.STATUS_IN_DELIVERY:
                return context.getString(R.string.history_status_in_delivery);
            case HistoryModel.STATUS_COMPLETED:
                return context.getString(R.string.history_status_completed);
            case HistoryModel.STATUS_CANCELLED:
                return context.getString(R.string.history_status_cancelled);
            default:
                return "";
        }
    }

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.order_number, id));
        // With no stored order only the title is set, and the fields keep their layout contents.
        HistoryModel order = RealmManager.getInstance().getHistoryOrder(id);
        if (order != null) {
            details_date.setText(formatDate(order.getDate()));
            details_names.setText(order.getNames());
            // An order without an address was a pickup.
            details_address.setText(getString(R.string.history_details_address,
                    TextUtils.isEmpty(order.getAddress()) ? getString(R.string.self_carry) : order.getAddress()));
            details_total.setText(getString(R.string.history_details_total, Utils.doubleToFormattedString(order.getTotal())));
            // A null status leaves the status line as the layout has it.
            if (order.getStatus() != null) {
                updateStatus(order.getStatus());
            }
        }
    }

    /** Shows the new status; an unknown code leaves the shown one. */
    public void updateStatus(int status) {
        // The empty-string check is how an unknown code is told apart from a known one.
        String text = statusText(this, status);
        if (!text.isEmpty()) {
            details_status.setText(getString(R.string.history_details_status, text));
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
