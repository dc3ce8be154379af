/*
 * Lists the user's orders, read from RealmManager's store. refreshHistory shows the stored rows at
 * once, then requests the history from the server on a background thread and reads the store again
 * on the UI thread. Each row's date and status text come from ActivityHistoryDetails' static
 * helpers, and a tapped row opens that order's details by id. refreshHistory is public so the host
 * can reload the list.
 */
package ru.quarorel.dpsorder.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityHistoryDetails;
import ru.quarorel.dpsorder.ActivityHistoryDetails_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The user's past orders, newest first: date, dishes, total and status. A row opens the order.
 */
@EFragment(R.layout.fragment_history)
public class FragmentHistory extends BaseDPSOrderFragment {

    @ViewById
    ListView history_list;

    @ViewById
    TextView history_empty;

    ArrayAdapter<HistoryModel> adapter;

    @AfterViews
    void initViews() {
        // Resource 0 is never inflated by ArrayAdapter here, because getView below inflates its
        // own row layout.
        adapter = new ArrayAdapter<HistoryModel>(getActivity(), 0) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is reused as is; every field is set again below, so no value from
                // its last order stays.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.fragment_history_item, parent, false);
                HistoryModel order = getItem(position);
                ((TextView) row.findViewById(R.id.history_date)).setText(ActivityHistoryDetails.formatDate(order.getDate()));
                ((TextView) row.findViewById(R.id.history_names)).setText(order.getNames());
                ((TextView) row.findViewById(R.id.history_total)).setText(
                        getContext().getString(R.string.history_price, Utils.doubleToFormattedString(order.getTotal())));
                ((TextView) row.findViewById(R.id.history_status)).setText(
                        ActivityHistoryDetails.statusText(getContext(), order.getStatus()));
                return row;
            }
        };
        // The empty text shows whenever the adapter has no rows, including before the first read
        // finishes.
        history_list.setEmptyView(history_empty);
        history_list.setAdapter(adapter);
        refreshHistory();
    }

    /** Shows the stored history at once, then reloads it from the server. */
    public void refreshHistory() {
        showHistory();
        loadHistory();
    }

    @Background
    void loadHistory() {
        // The return value is not used; the list shows only what the store holds when showHistory
        // reads it next.
        RequestManager.getInstance().getHistory();
        showHistory();
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void showHistory() {
        // Clearing first stops the two reads from refreshHistory from listing each order twice.
        adapter.clear();
        adapter.addAll(RealmManager.getInstance().getHistory());
    }

    @ItemClick(R.id.history_list)
    void openOrder(HistoryModel order) {
        ActivityHistoryDetails_.intent(getActivity()).id(order.getId()).start();
    }
}
