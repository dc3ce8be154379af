/*
 * Renders a list of cities, marking the selected one with a check view. The selection is the name
 * given to the constructor, or the name saved in Settings when that was null. It is matched to
 * each city by exact string equality.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Адаптер для городов
 */
public class CityAdapter extends ArrayAdapter<CityModel> {
    final LayoutInflater mInflater;
    /**
     * When null, the selection is read from Settings on every bind, so a changed saved city shows
     * after the list is rebound.
     */
    private String currentCity;

    public CityAdapter(Context context, @Nullable String currentCity) {
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
        this.currentCity = currentCity;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A recycled row reuses its cached holder, and only the text and check visibility are
            // updated.
            convertView = mInflater.inflate(R.layout.item_city, null, true);
            holder.city_name = convertView.findViewById(R.id.text);
            holder.check = convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CityModel cityModel = getItem(position);
        if (cityModel != null) {
            holder.city_name.setText(cityModel.name);
            String checked;
            if (currentCity != null) {
                checked = currentCity;
            }
            else {
                checked = Settings.getCityName();
            }
            // With no selection from either source, no row shows the check.
            if (checked != null && checked.equals(cityModel.name))
                holder.check.setVisibility(View.VISIBLE);
            else
                holder.check.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView city_name;
        View check;
    }
}
