/*
 * Loads the stored order history from Realm once, at creation, into a list with sticky date
 * headers. sendResult is public and takes an order's id and date. It hands them to
 * Utils.onFeedbackOrderChosen and then closes the screen, so a caller gets exactly one choice per
 * opening.
 */
package ru.quarorel.dpsorder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.FeedbackOrderHistoryAdapter;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Picks the past order a feedback is about: the history under sticky date headers. The chosen
 * order goes back to the open feedback dialog.
 */
@EActivity(R.layout.activity_feedback_order_history)
public class ActivityFeedbackOrderHistory extends BaseDPSOrderActivity {

    @ViewById
    StickyListHeadersListView feedback_history_list;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.feedback_history_title);
        FeedbackOrderHistoryAdapter adapter = new FeedbackOrderHistoryAdapter(this);
        // Read once, so orders stored while this screen is open do not appear.
        adapter.addAll(RealmManager.getInstance().getHistory());
        feedback_history_list.setAdapter(adapter);
    }

    /**
     * The date is passed along unchanged with the id.
     */
    public void sendResult(int orderId, String date) {
        Utils.onFeedbackOrderChosen(orderId, date);
        finish();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
