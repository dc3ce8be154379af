/*
 * Lists past orders under sticky headers, one per calendar day, for the user to pick an order to
 * give feedback on. Each row shows the total, the item names, the order number and a preview of up
 * to four item pictures, using one of four fixed layouts chosen by how many items have an image.
 * Tapping a row or its price area formats the order date in Russian and passes it with the order
 * id to the hosting activity. The headers and the grouping both come from each order's date.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.quarorel.dpsorder.ActivityFeedbackOrderHistory_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Starts empty and is filled through the ArrayAdapter methods; the 0 passed to super is not used
 * because getView inflates its own layout.
 */
public class FeedbackOrderHistoryAdapter extends ArrayAdapter<HistoryModel> implements StickyListHeadersAdapter {

    final LayoutInflater mInflater;
    private final Context mContext;

    public FeedbackOrderHistoryAdapter(Context context) {
        super(context, 0);
        mContext = context;
        mInflater = LayoutInflater.from(getContext());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // New rows look up all their views once and keep them in the tag; reused rows get them
        // back from the tag.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.item_history, null, true);
            holder.name_orders = rowView.findViewById(R.id.name_orders);
            holder.price = rowView.findViewById(R.id.price);
            holder.order_number = rowView.findViewById(R.id.order_number);
            holder.into_basket = rowView.findViewById(R.id.into_busket);
            holder.imageContainer = rowView.findViewById(R.id.imageConteiner);
            holder.case1 = rowView.findViewById(R.id.case1);
            holder.case2 = rowView.findViewById(R.id.case2);
            holder.case3 = rowView.findViewById(R.id.case3);
            holder.case4 = rowView.findViewById(R.id.case4);
            holder.imageCase1 = rowView.findViewById(R.id.imageCase1);
            holder.image1Case2 = rowView.findViewById(R.id.image1Case2);
            holder.image2Case2 = rowView.findViewById(R.id.image2Case2);
            holder.image1Case3 = rowView.findViewById(R.id.image1Case3);
            holder.image2Case3 = rowView.findViewById(R.id.image2Case3);
            holder.image3Case3 = rowView.findViewById(R.id.image3Case3);
            holder.image1Case4 = rowView.findViewById(R.id.image1Case4);
            holder.image2Case4 = rowView.findViewById(R.id.image2Case4);
            holder.image3Case4 = rowView.findViewById(R.id.image3Case4);
            holder.image4Case4 = rowView.findViewById(R.id.image4Case4);
            holder.price_and_basket = rowView.findViewById(R.id.price_and_basket);
            holder.textViewIntoBasket = holder.price_and_basket.findViewById(R.id.textViewIntoBasket);
            // This label is set once when the row is made, since it is the same for every order.
            holder.textViewIntoBasket.setText(R.string.choose);
            holder.rowView = rowView;
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        final HistoryModel item = getItem(position);
        if (null != item) {
            // Both listeners are set again on every bind so that a reused row acts on its current
            // order rather than an old one.
            holder.price_and_basket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionByClick(item);
                }
            });
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionByClick(item);
                }
            });
            // Only order items that have an image are shown in the preview
            List<HistoryItem> cases = new ArrayList<>();
            // The image path is looked up once here to filter, and again for each picture loaded
            // below.
            for (HistoryItem model : item.getOrderItemOptions()) {
                if (!TextUtils.isEmpty(RealmManager.getInstance().getMenuItemImage(model.getItemOption().getParentItem()))) {
                    cases.add(model);
                }
            }
            // The number of orders with pictures picks the layout, and exactly one of case1 to
            // case4 is visible for each count.
            switch (cases.size()) {
                case 0:
                    // No item has a picture, so the single-image layout shows the no_image
                    // drawable.
                    holder.case1.setVisibility(View.VISIBLE);
                    holder.case2.setVisibility(View.GONE);
                    holder.case3.setVisibility(View.GONE);
                    holder.case4.setVisibility(View.GONE);
                    Glide.with(getContext())
                            .load(R.drawable.no_image)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.imageCase1);
                    break;
                case 1:
                    holder.case1.setVisibility(View.VISIBLE);
                    holder.case2.setVisibility(View.GONE);
                    holder.case3.setVisibility(View.GONE);
                    holder.case4.setVisibility(View.GONE);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(0).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.imageCase1);
                    break;
                case 2:
                    holder.case1.setVisibility(View.GONE);
                    holder.case2.setVisibility(View.VISIBLE);
                    holder.case3.setVisibility(View.GONE);
                    holder.case4.setVisibility(View.GONE);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(0).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image1Case2);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(1).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image2Case2);
                    break;
                case 3:
                    holder.case1.setVisibility(View.GONE);
                    holder.case2.setVisibility(View.GONE);
                    holder.case3.setVisibility(View.VISIBLE);
                    holder.case4.setVisibility(View.GONE);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(0).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image1Case3);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(1).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image2Case3);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(2).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image3Case3);
                    break;
                // Four or more pictured items all use the four-slot layout, showing only the first
                // four: with six, items five and six are not shown.
                default:
                    holder.case1.setVisibility(View.GONE);
                    holder.case2.setVisibility(View.GONE);
                    holder.case3.setVisibility(View.GONE);
                    holder.case4.setVisibility(View.VISIBLE);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(0).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image1Case4);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(1).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image2Case4);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(2).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image3Case4);
                    Glide.with(getContext())
                            .load("https://shop.example" + (RealmManager.getInstance().getMenuItemImage(cases.get(3).getItemOption().getParentItem().intValue()) ))
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(holder.image4Case4);
                    break;
            }
            // The order name, total and number are set for every order whatever preview layout is
            // used.
            holder.price.setText(String.valueOf(Utils.doubleToFormattedString(item.getTotal())));
            holder.name_orders.setText(item.getNames());
            // The order id fills the placeholder in the order_number string.
            holder.order_number.setText(String.format(getContext().getResources().getString(R.string.order_number), item.getId()));
        }
        return rowView;
    }

    /**
     * The context must be the feedback history activity, because it is cast to that type to
     * deliver the result.
     */
    private void actionByClick(HistoryModel item) {
        Locale russianRU = new Locale("ru", "RU");
        // Day, full month name in Russian, then year; the headers use the same format.
        DateTimeFormatter dateTimeFormatter = (DateTimeFormat.forPattern("dd MMMMM yyyy").withLocale(russianRU));
        String date = dateTimeFormatter.print((new DateTime(item.getDate())));
        ((ActivityFeedbackOrderHistory_) mContext).sendResult(item.getId(), date);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.title, parent, false);
            holder.text = rowView.findViewById(R.id.header);
            rowView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) rowView.getTag();
        }
        Locale russianRU = new Locale("ru", "RU");
        DateTimeFormatter dateTimeFormatter = (DateTimeFormat.forPattern("dd MMMMM yyyy").withLocale(russianRU));
        // The header text comes from the first row's date, the one the sticky list asks for at
        // this position.
        HistoryModel item = getItem(position);
        if (null != item) {
            holder.text.setText(dateTimeFormatter.print((new DateTime(item.getDate()))));
        }
        // Headers are drawn partly see-through so the rows under a sticky header show through.
        rowView.setAlpha(0.75f);
        return rowView;
    }

    @Override
    public long getHeaderId(int position) {
        HistoryModel item = getItem(position);
        if (null != item) {
            DateTime date = new DateTime(item.getDate());
            // Year times 1000 plus day of year, so day 45 of year Y gives Y*1000+45; a day of year
            // is at most 366, so two different days never get the same id.
            return date.getYear() * 1000L + date.getDayOfYear();
        } else {
            // A missing item gets id 0, which no real date gives, so it gets a header of its own.
            return 0;
        }
    }

    /**
     * The four case layouts each hold their own image slots, from one in case1 up to four in
     * case4.
     */
    static class ViewHolder {
        TextView name_orders, price, order_number;
        LinearLayout into_basket, imageContainer, case1, case2, case3, case4;
        View rowView, price_and_basket;
        ImageView imageCase1, image1Case2, image2Case2, image1Case3, image2Case3, image3Case3, image1Case4, image2Case4, image3Case4, image4Case4;
        TextView textViewIntoBasket;
    }

    private class HeaderViewHolder {
        TextView text;
    }
}
