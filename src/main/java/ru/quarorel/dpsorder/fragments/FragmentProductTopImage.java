/*
 * Shows one product image loaded with Glide from the src path, with a no_image placeholder, and
 * opens the full image in the host activity on click.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo;
import ru.quarorel.dpsorder.R;

@EFragment(R.layout.item_product_top_image)
public class FragmentProductTopImage extends BaseDPSOrderFragment {

    @ViewById(R.id.top_image)
    ImageView topImage;

    @FragmentArg
    String src;

    @AfterViews
    void initFragment() {
        // An empty or null src loads a transparent color instead of requesting an image path.
        if (TextUtils.isEmpty(src)) {
            Glide.with(getActivity()).load(android.R.color.transparent).placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(topImage);
        } else {
            // src is appended to a fixed base address, so it must be a path on that host.
            Glide.with(getActivity()).load("https://shop.example" + src).placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(topImage);
        }
    }

    @Click
    void topImage() {
        // Clicks do nothing without an image path or when the host is not an ActivityProductInfo.
        if (!TextUtils.isEmpty(src)) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ActivityProductInfo) {
                ((ActivityProductInfo) activity).showImage("https://shop.example" + src);
            }
        }
    }
}
