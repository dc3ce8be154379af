/*
 * One page of two suggestion blocks. Each block is filled by showItem from the stored menu item
 * with id1 or id2. A missing id or item leaves its block invisible. A tap on a block asks the host
 * to slide its product pager to that id, so the host must be ActivityProductInfo or the cast
 * fails.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * One page of the "try also" pager on a product: two suggested products (the second may be
 * absent). A tap moves the product pager to that product.
 */
@EFragment(R.layout.fragment_try_also)
public class FragmentTryAlso extends BaseDPSOrderFragment {

    @FragmentArg
    Integer id1, id2;

    @ViewById
    View try_also_first, try_also_second;

    @ViewById
    ImageView try_also_image1, try_also_image2;

    @ViewById
    TextView try_also_name1, try_also_name2, try_also_price1, try_also_price2;

    @AfterViews
    void initViews() {
        showItem(id1, try_also_first, try_also_image1, try_also_name1, try_also_price1);
        showItem(id2, try_also_second, try_also_image2, try_also_name2, try_also_price2);
    }

    private void showItem(Integer id, View block, ImageView image, TextView name, TextView price) {
        // A null id skips the store lookup and is treated like an item not found.
        MenuCategoryItem item = id == null ? null : RealmManager.getInstance().getMenuItem(id);
        if (item == null) {
            // INVISIBLE rather than GONE keeps the empty block's space, so the shown block does
            // not move or stretch.
            block.setVisibility(View.INVISIBLE);
            return;
        }
        name.setText(item.getName());
        // The price uses the same format string as the history rows.
        price.setText(getString(R.string.history_price, Utils.doubleToFormattedString(item.getPrice())));
        // A null or empty image path shows the stub image directly, without starting a load.
        if (TextUtils.isEmpty(item.getSrc())) {
            image.setImageResource(R.drawable.no_image);
        } else {
            // The stored path is appended to a fixed host. The stub shows while loading and stays
            // if the load fails.
            Glide.with(getActivity())
                    .load("https://shop.example" + item.getSrc())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .dontAnimate()
                    .into(image);
        }
    }

    @Click(R.id.try_also_first)
    void onFirstClick() {
        ((ActivityProductInfo) getActivity()).onSlide(id1);
    }

    /**
     * An invisible block receives no touches, so a missing second item never reaches onSlide with
     * a null id.
     */
    @Click(R.id.try_also_second)
    void onSecondClick() {
        ((ActivityProductInfo) getActivity()).onSlide(id2);
    }
}
