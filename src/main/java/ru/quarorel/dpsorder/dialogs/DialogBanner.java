package ru.quarorel.dpsorder.dialogs;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Banner shown over the splash at start. Closing it, or tapping the image, goes on to the main
 * screen and closes the splash; a tap on the image also opens the banner's promotion.
 */
@EFragment(R.layout.dialog_banner)
public class DialogBanner extends BaseDPSOrderDialog {

    @FragmentArg
    Banner banner;

    /** Size of the splash image, so the banner covers the same area. */
    @FragmentArg
    Integer width, height;

    @ViewById
    ImageView banner_image;

    @AfterViews
    void initViews() {
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams params = banner_image.getLayoutParams();
            params.width = width;
            params.height = height;
        }
        Glide.with(getActivity()).load(banner.image).dontAnimate().into(banner_image);
        Utils.hideProgress();
        // The key SplashActivity checks, so a show-once banner is not shown again.
        Settings.setBannerShown(banner.id + banner.image);
    }

    @Click(R.id.banner_close)
    void onClose() {
        goToMain(null);
    }

    @Click(R.id.banner_image)
    void onImageClick() {
        goToMain(banner.promotion);
    }

    /**
     * Without a promotion goes on as the splash does without a banner (the main screen with the
     * splash's extras); with one, the main screen gets only that promotion. Then the splash closes.
     */
    private void goToMain(Integer promotion) {
        SplashActivity splash = (SplashActivity) getActivity();
        dismiss();
        if (promotion != null) {
            ActivityMain_.intent(splash).bannerPromotion(promotion).start();
            splash.finish();
        } else {
            splash.startActivityMain(null);
        }
    }
}
