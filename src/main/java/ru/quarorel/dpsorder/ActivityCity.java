package ru.quarorel.dpsorder;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.CityAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CityModel;

/**
 * City picker over the saved cities. A pick returns RESULT_OK with the CityModel under
 * "EXTRA_CITY"; the caller stores it.
 */
@EActivity(R.layout.activity_city)
public class ActivityCity extends BaseDPSOrderActivity {

    /**
     * The city marked as chosen; null marks the city from Settings.
     */
    @Extra
    String currentCity;

    @ViewById
    ListView city_list;

    @AfterViews
    void initActivity() {
        setTitle(R.string.city_title);
        CityAdapter adapter = new CityAdapter(this, currentCity);
        List<CityModel> cities = RequestManager.getInstance().getSavedCities();
        if (cities != null) {
            adapter.addAll(cities);
        }
        city_list.setAdapter(adapter);
    }

    @ItemClick(R.id.city_list)
    void onCityClick(CityModel city) {
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_CITY", city));
        finish();
    }
}
