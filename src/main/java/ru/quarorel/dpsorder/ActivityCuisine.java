package ru.quarorel.dpsorder;

import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.AdapterCuisine;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;

/**
 * Cuisine picker. A pick restarts the splash for that cuisine with the launch extras, as the brand picker does.
 */
@EActivity(R.layout.activity_cuisine)
public class ActivityCuisine extends BaseDPSOrderActivity {

    /** The splash, the only caller, sets it; the picker has no Up button. */
    @Extra
    boolean fromSplash;

    @ViewById
    ListView cuisine_list;

    @AfterViews
    void initActivity() {
        setTitle(R.string.cuisine_title);
        AdapterCuisine adapter = new AdapterCuisine(this);
        adapter.addAll(RealmManager.getInstance().getCuisines());
        cuisine_list.setAdapter(adapter);
        // Two or three cuisines share the list's height.
        cuisine_list.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (b - t != oldB - oldT || r - l != oldR - oldL) {
                adapter.setBodyLayoutHeight(b - t);
                adapter.setBodyLayoutWidth(r - l);
                v.post(adapter::notifyDataSetChanged);
            }
        });
    }

    @ItemClick(R.id.cuisine_list)
    void onCuisineClick(Cuisine cuisine) {
        splashAfterPick().selectedCuisineId(cuisine.getId()).start();
        finish();
    }
}
