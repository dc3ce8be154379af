/*
 * Binds Brand items into the rows of a list, one inflated item_brand_old_design view per row, with
 * views cached in a ViewHolder that is stored as the row's tag. A caller sets the list, header and
 * footer heights first; getView uses them to stretch rows when there are only two or three brands.
 * For each row it shows or hides the delivery label, the promotion counters, the distance and an
 * optional gradient, then loads the background and logo through Glide. When the logo load finishes
 * or fails, shiftLogo lays out the actions block, so the row ends in its final shape after the
 * image request completes.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Locale;

import ru.quarorel.dpsorder.ActivityBrandOldDesign_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Utils;

public class AdapterBrandOldDesign extends ArrayAdapter<Brand> {

    /**
     * Height of the list, used only for row stretching; 0 means unset and disables stretching. It
     * is compared against a pixel dimension, so callers should pass pixels.
     */
    private int listHeaderHeight = 0;
    private int listHeight = 0;
    private int listFooterHeight = 0;

    public AdapterBrandOldDesign(Context context) {
        super(context, 0);
    }


    public int getListHeaderHeight() {
        return listHeaderHeight;
    }

    public int getListHeight() {
        return listHeight;
    }

    public int getListFooterHeight() {
        return listFooterHeight;
    }

    public void setListHeight(int listHeight) {
        this.listHeight = listHeight;
    }

    public void setListHeaderHeight(int listHeaderHeight) {
        this.listHeaderHeight = listHeaderHeight;
    }

    public void setListFooterHeight(int listFooterHeight) {
        this.listFooterHeight = listFooterHeight;
    }

    /**
     * Field initializers run after super(), so getContext() already returns the constructor's
     * context here.
     */
    final LayoutInflater mInflater = LayoutInflater.from(getContext());

    /**
     * Subviews looked up once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public FrameLayout root;
        public ImageView image_bg;
        public ImageView logo;
        public TextView actions;
        public TextView events;
        public TextView distance;
        public View splitter;
        public View gradient;
        public View distance_la;
        public Space topSpace;
        public View layout_actions;
        public View delivery;
        public View distanceSpace;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_brand_old_design, null, true);
            holder.root = convertView.findViewById(R.id.root);
            holder.image_bg = convertView.findViewById(R.id.image_bg);
            holder.gradient = convertView.findViewById(R.id.gradient);
            holder.logo = convertView.findViewById(R.id.logo);
            holder.actions = convertView.findViewById(R.id.actions);
            holder.splitter = convertView.findViewById(R.id.splitter);
            holder.events = convertView.findViewById(R.id.events);
            holder.layout_actions = convertView.findViewById(R.id.layout_actions);
            holder.topSpace = convertView.findViewById(R.id.top_space);
            holder.distance = convertView.findViewById(R.id.distance);
            holder.distance_la = convertView.findViewById(R.id.distance_la);
            holder.delivery = convertView.findViewById(R.id.delivery);
            holder.distanceSpace = convertView.findViewById(R.id.distance_space);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Set before the null check, so every returned row gets the build flag's gradient state,
        // including rows whose item is null.
        holder.gradient.setVisibility(BuildConfig.BRAND_OLD_DESIGN_GRADIENT ? View.VISIBLE : View.GONE);
        final Brand brand = getItem(position);
        if (brand != null) {
            // With only two or three brands, stretch the items to fill the list
            if (listHeight != 0 && (getCount() == 2 || getCount() == 3)) {
                // The free space between header and footer is split evenly, for example (1200 -
                // 100 - 200) / 3 = 300. Rows grow only when that share exceeds the default row
                // height in pixels, so they are never shrunk below it.
                int delta = (listHeight - listHeaderHeight - listFooterHeight) / getCount();
                if (delta > getContext().getResources().getDimension(R.dimen.brand_default_height_old_design)) {
                    holder.root.getLayoutParams().height = delta;
                    holder.image_bg.getLayoutParams().height = delta;
                }
            }
            // getLabelActive returns a Boolean, so a null check comes before unboxing. Without it,
            // a missing value would throw.
            if (brand.with_delivery && brand.getLabelActive() != null && brand.getLabelActive()) {
                holder.delivery.setVisibility(View.VISIBLE);
            } else {
                holder.delivery.setVisibility(View.GONE);
            }

            if (BuildConfig.BRAND_PROMOTIONS) {
                if (brand.promo_count != null) {
                    int countActions = brand.promo_count.actions;
                    int countEvents = brand.promo_count.events;
                    // When the server gives a title, it is shown; otherwise Utils builds the text
                    // from the count.
                    if (countActions > 0) {
                        holder.actions.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(brand.promo_count.action_title)) {
                            holder.actions.setText(brand.promo_count.action_title);
                        } else {
                            holder.actions.setText(Utils.getActionName(brand.promo_count.actions));
                        }
                    } else {
                        holder.actions.setVisibility(View.GONE);
                    }
                    if (countEvents > 0) {
                        holder.events.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(brand.promo_count.events_title)) {
                            holder.events.setText(brand.promo_count.events_title);
                        } else {
                            holder.events.setText(Utils.getEventName(brand.promo_count.events));
                        }
                    } else {
                        holder.events.setVisibility(View.GONE);
                    }

                    // The product is nonzero only when both counts are nonzero, so the splitter
                    // appears only when both counters are shown.
                    holder.splitter.setVisibility(countActions * countEvents != 0 ? View.VISIBLE : View.GONE);
                }
                // The listeners capture this row's position and pass 2 for events and 1 for
                // actions to the hosting activity. They are attached even when promo_count is
                // null, and the cast requires the context to be ActivityBrandOldDesign_.
                holder.events.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBrandOldDesign_) getContext()).onBrandEventActionClick(position, 2);
                    }
                });
                holder.actions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityBrandOldDesign_) getContext()).onBrandEventActionClick(position, 1);
                    }
                });
            }

            // A distance of exactly -1 hides the distance block but keeps its space (INVISIBLE
            // rather than GONE). Any other value, including 0, shows the block.
            if (brand.distance != -1.0F) {
                holder.topSpace.setVisibility(View.VISIBLE);
                holder.distance_la.setVisibility(View.VISIBLE);
                if (brand.distance > 0) {
                    // The Russian locale gives a comma decimal separator and one fractional digit,
                    // for example 1.5 becomes "1,5 км". A zero or negative value leaves the text
                    // empty.
                    String distance = String.format(new Locale("ru", "RU"), "%.1f км", brand.distance);
                    holder.distance.setText(distance);
                } else {
                    holder.distance.setText("");
                }
            } else {
                holder.distance_la.setVisibility(View.INVISIBLE);
                holder.topSpace.setVisibility(View.INVISIBLE);
            }
            Glide.with(getContext()).load(brand.image)
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .dontAnimate()
                    .into(holder.image_bg);
            // Both listener callbacks return false, so Glide still puts the loaded image or the
            // error drawable into the view. shiftLogo runs on success and on failure alike.
            Glide.with(getContext()).load(brand.logo)
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            shiftLogo(brand, holder);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            shiftLogo(brand, holder);
                            return false;
                        }
                    })
                    .into(holder.logo);
        }
        return convertView;
    }


    /**
     * Shows the actions block with weight 1, centred vertically, when promotions are enabled and
     * either counter is nonzero; otherwise it hides the block and the distance spacer and drops
     * the weight to 0. The cast requires layout_actions to sit inside a LinearLayout, and
     * setLayoutParams is needed for the changed weight to be laid out again.
     */
    private void shiftLogo(Brand brand, ViewHolder holder) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.layout_actions.getLayoutParams();
        if (BuildConfig.BRAND_PROMOTIONS && brand.promo_count != null && (brand.promo_count.events != 0 || brand.promo_count.actions != 0)) {
            holder.layout_actions.setVisibility(View.VISIBLE);
            holder.distanceSpace.setVisibility(View.VISIBLE);
            lp.weight = 1;
            lp.gravity = Gravity.CENTER_VERTICAL;
        } else {
            holder.layout_actions.setVisibility(View.GONE);
            holder.distanceSpace.setVisibility(View.GONE);
            lp.weight = 0;
        }
        holder.layout_actions.setLayoutParams(lp);
    }
}
