/*
 * Binds Cuisine items into the rows of a list using the item_brand layout, with views cached in a
 * ViewHolder stored as the row's tag. Background and logo images load through Glide from an image
 * host, by appending each item's relative path. The logo gets a rounded-corners transform. Parts
 * of the layout that only brands use are hidden: actions, distance and address. Callers supply the
 * body width, body height and footer height beforehand, and getView uses them to stretch rows when
 * the list holds only two or three items.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.utils.Utils;

public class AdapterCuisine extends ArrayAdapter<Cuisine> {
    Context context;
    private int bodyLayoutWidth = 0;
    private int bodyLayoutHeight = 0;
    private int footerHeight = 0;

    public void setBodyLayoutWidth(int width) {
        bodyLayoutWidth = width;
    }
    public void setBodyLayoutHeight (int height) {
        bodyLayoutHeight = height;
    }
    public void setFooterHeight(int height) {
        footerHeight = height;
    }
    public AdapterCuisine(@NonNull Context context) {
        super(context, 0);
    }
    /**
     * Initialized after super() has stored the context, so getContext() is already valid.
     */
    LayoutInflater mInflater = LayoutInflater.from(getContext());

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_brand, null, true);
            holder.image_bg = convertView.findViewById(R.id.image_bg);
            holder.logo = convertView.findViewById(R.id.logo);
            holder.brand_name = convertView.findViewById(R.id.brand_name);
            holder.layout_actions = convertView.findViewById(R.id.layout_actions);
            holder.distance = convertView.findViewById(R.id.distance);
            holder.delivery = convertView.findViewById(R.id.delivery);
            holder.hashtags = convertView.findViewById(R.id.hashtags);
            holder.address_rest = convertView.findViewById(R.id.address_rest);
            holder.card_view = convertView.findViewById(R.id.card_view);
            holder.itemBrandLayout = convertView.findViewById(R.id.item_brand_layout);
            convertView.setTag(holder);
        } else {
            holder = (AdapterCuisine.ViewHolder)convertView.getTag();
        }
        Cuisine cuisine = getItem(position);
        if (cuisine != null) {
            // With only two or three items, stretch them to fill the body
            if (bodyLayoutHeight != 0 && (getCount() == 2 || getCount() == 3)) {
                // The body height minus the footer is shared evenly, for example (1500 - 300) / 2
                // = 600 per row.
                int delta = (bodyLayoutHeight - footerHeight) / getCount();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.card_view.getLayoutParams();
                // If the card's current height plus room for three hashtag lines and 35dp still
                // fits in the share, the card switches to weight 1 with height 0 and fills the
                // remaining row space in its LinearLayout.
                if (lp.height + getContext().getResources().getDimension(R.dimen.brand_hashtag) * 3 + Utils.dpToPx(35) < delta) {
                    lp.weight = 1;
                    lp.height = 0;
                }
                // Rows taller than the default height plus 15dp get an explicit height. The logo
                // is then sized to 60% of it, for example a 600 px row and a 1000 px body give a
                // 360 x 600 logo.
                if (delta > getContext().getResources().getDimension(R.dimen.brand_default_height) + Utils.dpToPx(15)) {
                    holder.itemBrandLayout.getLayoutParams().height = delta;
                    ViewGroup.LayoutParams lp2 = holder.logo.getLayoutParams();
                    lp2.height = (int) (delta * 0.6F);
                    lp2.width = (int) (bodyLayoutWidth * 0.6F);
                }
            }
            Glide.with(getContext()).load("https://images.example" + cuisine.getBackground())
                    .placeholder(AppCompatResources.getDrawable(getContext(), R.drawable.no_image))
                    .error(AppCompatResources.getDrawable(getContext(), R.drawable.no_image))
                    .dontAnimate()
                    .into(holder.image_bg);
            // Set on every bind, so a recycled row always shows the logo scaled to fit inside its
            // bounds.
            holder.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(getContext()).load("https://images.example" + cuisine.getLogo())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .transform(new Utils.RoundedCornersTransform(getContext(), 5, 2))
                    .dontAnimate()
                    .into(holder.logo);
            holder.brand_name.setText(cuisine.getName());
            // A null or empty label hides the delivery view. Otherwise the label text is shown, so
            // recycled rows never keep an old label.
            if (TextUtils.isEmpty(cuisine.getLabel())) {
                holder.delivery.setVisibility(View.GONE);
            } else {
                holder.delivery.setText(cuisine.getLabel());
                holder.delivery.setVisibility(View.VISIBLE);
            }
            holder.hashtags.setText(cuisine.getDescription());
            // These brand-only views are hidden on every bind.
            holder.layout_actions.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
            holder.address_rest.setVisibility(View.GONE);
        }
        // Runs outside the null check, so every returned row gets a corner radius: 0 before
        // Lollipop and 26 from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.card_view.setRadius(0);
        } else {
            holder.card_view.setRadius(26);
        }
        return convertView;
    }

    /**
     * Views found once per inflated row and reused while the row is recycled.
     */
    static class ViewHolder {
        public TextView brand_name;
        public TextView hashtags;
        public TextView address_rest;
        public ImageView image_bg;
        public ImageView logo;
        public TextView delivery;
        public TextView actions;
        public TextView events;
        public TextView distance;
        public View layout_actions;
        public CardView card_view;
        public LinearLayout itemBrandLayout;

    }
}
