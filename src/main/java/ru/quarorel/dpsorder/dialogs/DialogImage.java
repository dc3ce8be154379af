/*
 * Shows one image loaded with Glide from the "url" fragment argument, and tapping the image closes
 * the dialog. If the host is ActivityProductInfo_, the dialog tells it through setImageShow(false)
 * when destroyed.
 */
package ru.quarorel.dpsorder.dialogs;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressWarnings("unused")
@EFragment(R.layout.dialog_image)
public class DialogImage extends BaseDPSOrderDialog {

    @ViewById
    ImageView image;

    Context context;

    @Click(R.id.image)
    void onImageClick() {
        dismiss();
    }

    @AfterViews
    void initImage() {
        // The arguments bundle must be present, or getString throws NullPointerException. The
        // no_image drawable is shown while loading and on failure.
        String url = getArguments().getString("url");
        Glide.with(getActivity())
                .load(url)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(image);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DIALOG_IMAGE);
    }

    @Override
    public void onDestroy() {
        // The host is notified only when it is an ActivityProductInfo_.
        if (context instanceof ActivityProductInfo_) {
            ((ActivityProductInfo_) context).setImageShow(false);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // Stored for onDestroy, which uses it to notify the host.
        this.context = context;
        super.onAttach(context);
    }
}
