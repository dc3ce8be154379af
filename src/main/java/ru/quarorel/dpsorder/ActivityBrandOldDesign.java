package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.annotation.Nullable;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.AdapterBrandOldDesign;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Brand picker. A pick stores the brand and restarts the splash as a brand change, which opens
 * the main screen for it; the launch extras (push data) go along.
 */
@EActivity(R.layout.activity_brand_old_design)
public class ActivityBrandOldDesign extends BaseDPSOrderActivity {

    /** The splash, the only caller, sets it; the picker has no Up button. */
    @Extra
    boolean fromSplash;

    @ViewById
    ListView brand_list;

    AdapterBrandOldDesign adapter;

    @AfterViews
    void initActivity() {
        setTitle(R.string.brand_title);
        adapter = new AdapterBrandOldDesign(this);
        brand_list.setAdapter(adapter);
        // Two or three brands share the list's height.
        brand_list.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (b - t != oldB - oldT) {
                adapter.setListHeight(b - t);
                v.post(adapter::notifyDataSetChanged);
            }
        });
        loadBrands();
    }

    @Background
    void loadBrands() {
        onBrandsLoaded(RequestManager.getInstance().getBrands());
    }

    @UiThread
    void onBrandsLoaded(@Nullable List<Brand> brands) {
        if (brands == null) {
            Utils.showNetworkErrorRetry(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    loadBrands();
                }
            });
            return;
        }
        adapter.clear();
        adapter.addAll(brands);
    }

    @ItemClick(R.id.brand_list)
    void onBrandClick(Brand brand) {
        Settings.setBrand(brand);
        splashAfterPick().start();
        finish();
    }

    /**
     * From the events (type 2) or actions (type 1) label of a row: opens that brand's events or
     * actions on the main screen.
     */
    public void onBrandEventActionClick(int position, int type) {
        Settings.setBrand(adapter.getItem(position));
        ActivityMain_.intent(this)
                .extras(getIntent())
                .extra(type == 2 ? "show_events" : "showAction", true)
                .start();
        finish();
    }
}
