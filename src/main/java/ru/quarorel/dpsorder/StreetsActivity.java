/*
 * Picks a street for the city passed as an extra. The adapter is set empty, then the streets load
 * on a background thread, and the UI-thread callback keeps them in streets and filters them.
 * filter runs on each change of the search text and rebuilds the adapter from that full list. A
 * tap on a row, or "done" with typed text, returns the street and closes.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CityModel;

/**
 * Street picker: the city's streets filtered by the search text. A picked street, or the typed
 * text on "done", returns RESULT_OK with the String under "extra_street".
 */
@EActivity(R.layout.activity_streets)
public class StreetsActivity extends BaseDPSOrderActivity {

    /** Null (no city known) loads no list. */
    @Extra
    CityModel city;

    @ViewById
    EditText street_search;

    @ViewById
    ListView street_list;

    /**
     * The full loaded list, kept apart from the adapter, which holds only the rows that pass the
     * current filter.
     */
    private final List<String> streets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @AfterViews
    void initActivity() {
        setTitle(R.string.adresse_street);
        // The adapter gets its own list, so clearing it in filter never empties streets.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        street_list.setAdapter(adapter);
        loadStreets();
    }

    @Background
    void loadStreets() {
        // A null city hands null to the callback, so it shows the same toast as a failed load and
        // the list stays empty.
        onStreetsLoaded(city == null ? null : RequestManager.getInstance().getStreets(city));
    }

    @UiThread
    void onStreetsLoaded(@Nullable List<String> loaded) {
        // Without the list the street can still be typed.
        if (loaded == null) {
            Toast.makeText(this, R.string.streets_load_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // addAll appends, so the list stays right only because loadStreets runs once, from
        // initActivity.
        streets.addAll(loaded);
        filter();
    }

    @AfterTextChange(R.id.street_search)
    void filter() {
        // An empty query matches every street, since contains("") is always true, so clearing the
        // search shows the whole list.
        String query = street_search.getText().toString().trim().toLowerCase();
        adapter.clear();
        for (String street : streets) {
            // Matching ignores case and position, so the query "len" keeps a street named
            // "Lenina".
            if (street.toLowerCase().contains(query)) {
                adapter.add(street);
            }
        }
    }

    @ItemClick(R.id.street_list)
    void onStreetClick(String street) {
        returnStreet(street);
    }

    @Click(R.id.street_done)
    void onDoneClick() {
        String typed = street_search.getText().toString().trim();
        // Blank or all-space text returns nothing and leaves the screen open.
        if (!typed.isEmpty()) {
            returnStreet(typed);
        }
    }

    private void returnStreet(String street) {
        setResult(RESULT_OK, new Intent().putExtra("extra_street", street));
        finish();
    }
}
