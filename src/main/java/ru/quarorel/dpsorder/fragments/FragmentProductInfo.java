/*
 * Shows the detail screen for one menu item, looked up in RealmManager by the id argument. It
 * fills in the name, category header, up to two colour labels, the description and a collapsible
 * extra description with its HTML stripped, plus price, size and calories. It builds two pagers:
 * top product images, and "try also" items shown two per page. A working BasketProductModel holds
 * the quantity chosen on screen. plus/minus change it, and initialiseItemCount tops it up towards
 * the item's minimum order, allowing for what the basket already holds. The add button either puts
 * the model into BasketModel or opens the ingredients dialog when the item has variants. calculate
 * refreshes the price and button text after every count change.
 */
package ru.quarorel.dpsorder.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import java.io.Serializable;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemAdditionalImages;
import ru.quarorel.dpsorder.server.model.MenuLabel;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

@SuppressLint("NonConstantResourceId")
@EFragment(R.layout.activity_single_product)
public class FragmentProductInfo extends BaseDPSOrderFragment {

    /**
     * Menu item id. Every lookup in this class re-reads the item from RealmManager with it instead
     * of caching the item.
     */
    @FragmentArg
    int id;

    @ViewById
    LinearLayout basket;

    @ViewById(R.id.added_to_basket)
    LinearLayout addedToBasket;

    @ViewById
    TextView count;

    @ViewById
    LinearLayout countLayout;

    @ViewById
    LinearLayout price_layout;

    @ViewById
    LinearLayout price_conteiner;

    @ViewById
    TextView pizzaPrice;

    @ViewById
    TextView pizzaSize;

    @ViewById
    ViewPager pager;

    @ViewById(R.id.top_pager)
    ViewPager topPager;

    @ViewById
    TextView title_pizza;

    @ViewById
    FrameLayout image_open_layout;

    @ViewById
    Button plus;

    @ViewById
    Button minus;

    @ViewById
    TextView description;

    @ViewById
    TextView label;

    @ViewById
    TextView label2;

    @ViewById
    Button into_busket;

    @ViewById
    Button into_busket_buttom;

    @ViewById
    ImageButton right_btn;

    @ViewById
    ImageButton left_btn;

    @ViewById
    TextView in_count;

    @ViewById(R.id.top_image_left)
    ImageButton topImageLeft;

    @ViewById(R.id.top_image_right)
    ImageButton topImageRight;

    @ViewById
    ParallaxScrollView scrollView;

    @ViewById
    TextView header;

    @ViewById
    LinearLayout description_layout;

    @ViewById
    FrameLayout counter_layout;

    @ViewById
    LinearLayout also_try_layout;

    @ViewById
    LinearLayout extraDescription_layout;

    @ViewById
    TextView extra_description;

    @ViewById
    ImageView extra_image;

    @ViewById
    View aditional_la;

    /**
     * Quantity picked on this screen, kept apart from the basket until the add button is pressed;
     * its count is what gets added or passed to the dialog.
     */
    BasketProductModel basketProductModel;

    /**
     * Both adapters are created during view setup and stay null if the menu item is missing, which
     * is why the top arrow handlers check for null.
     */
    MyPagerAdapter mPagerAdapter;
    MyTopPagerAdapter mTopPagerAdapter;

    /**
     * Page lists that the two adapters read live; they must be filled before setAdapter is called.
     */
    ArrayList<Fragment> mTopFragments = new ArrayList<>();
    ArrayList<Fragment> mFragments = new ArrayList<>();

    /**
     * Index of the visible try-also page. The pager listener updates it, and the arrow handlers
     * step from it.
     */
    int currentPosition = 0;

    @AfterViews
    void initFragment() {
        // Created before the null check, so the click handlers and onResume still find a model
        // when the item is missing.
        basketProductModel = new BasketProductModel(id);
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem == null) {
            return;
        }
        // Seeds the count before calculate runs at the end, so the first button text already
        // includes a quantity.
        initialiseItemCount();
        // strip HTML markup from the extra description
        String text = menuItem.getExtraDescription();
        // Tags and &nbsp; become spaces so that words on either side stay apart. Whitespace is then
        // collapsed and the result trimmed. For example, "<p>Hot</p><b>spicy</b>" becomes "Hot spicy".
        text = text.replaceAll("<[^>]*>", " ");
        text = text.replace("&nbsp;", " ");
        text = text.replaceAll("\\s+", " ");
        text = text.trim();
        if (!TextUtils.isEmpty(text)) {
            aditional_la.setVisibility(View.VISIBLE);
            extra_description.setText(text);
        } else {
            // With no extra text, both the toggle row and the section are hidden, so the user
            // cannot expand an empty block.
            extraDescription_layout.setVisibility(View.GONE);
            aditional_la.setVisibility(View.GONE);
            extra_description.setText("");
        }


        title_pizza.setText(menuItem.getName());
        // The header shows the name of the item's parent category, not the item's own name.
        String category = RealmManager.getInstance().getMenuCategoryName(menuItem.getParentMenu());

        header.setText(category);

        // Only the first two labels are shown and any further ones are ignored. Color.parseColor
        // throws IllegalArgumentException on a colour string it cannot parse. The cast assumes the
        // label background is a shape drawable.
        if (!Utils.isEmpty(menuItem.getLabels())) {
            MenuLabel firstLabel = menuItem.getLabels().get(0);
            if (firstLabel != null) {
                ((GradientDrawable) label.getBackground()).setColor(Color.parseColor(firstLabel.getBackgroundColor()));
                label.setTextColor(Color.parseColor(firstLabel.getTextColor()));
                label.setText(firstLabel.getText());
                label.setVisibility(View.VISIBLE);
            }
            if (menuItem.getLabels().size() > 1) {
                MenuLabel secondLabel = menuItem.getLabels().get(1);
                // A null second label leaves label2 with whatever visibility the layout gives it.
                if (secondLabel != null) {
                    ((GradientDrawable) label2.getBackground()).setColor(Color.parseColor(secondLabel.getBackgroundColor()));
                    label2.setTextColor(Color.parseColor(secondLabel.getTextColor()));
                    label2.setText(secondLabel.getText());
                    label2.setVisibility(View.VISIBLE);
                }
            } else {
                label2.setVisibility(View.GONE);
            }
        } else {
            label.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(menuItem.getDescription())) {
            description.setText(menuItem.getDescription());
        } else {
            description_layout.setVisibility(View.GONE);
            description.setText("");
        }

        // An item with combos and no real price (null, or below 0.001) hides the added-to-basket
        // row. INVISIBLE keeps its space, so the layout does not shift. For example, price 0.0
        // with combos hides it, while price 0.0 without combos shows it.
        if (!Utils.isEmpty(menuItem.getMenuItemCombos()) && (menuItem.getPrice() == null || menuItem.getPrice() < 0.001)) {
            addedToBasket.setVisibility(View.INVISIBLE);
        } else {
            addedToBasket.setVisibility(View.VISIBLE);
        }

        // On large and xlarge screens the top image pager is given a fixed height of 400dp
        // converted to pixels; at a density of 2.0 that is 800 px.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            ViewGroup.LayoutParams params = topPager.getLayoutParams();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
            params.height = (int) px;
            topPager.setLayoutParams(params);
        }

        initTopImagePager();

        if (menuItem.hasTryAlso()) {
            initTryAlsoSection();
        } else {
            also_try_layout.setVisibility(View.GONE);
        }

        calculate();
    }

    /**
     * Tapping the price adds one only when the count is zero; otherwise it just refreshes the
     * totals.
     */
    @Click(R.id.price_conteiner)
    void priceContainer() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.PRICE_CLICK);
        if (0 == basketProductModel.getCount()) {
            add(1);
        }
        calculate();
    }

    /**
     * No upper bound is applied; the new count is shown, animated in from the right, and the total
     * is recomputed.
     */
    @Click
    void plus() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.INCREASE_PRODUCT_COUNT_CLICK);
        basketProductModel.add(1);
        count.setText(String.valueOf(basketProductModel.getCount()));
        plus(count);
        calculate();
    }

    /**
     * The floor is the minimum order minus what the basket already holds, and never below 1. For
     * example, with minOrder 3 and 1 already in the basket the floor is 2, so a count of 3 drops
     * to 2 and then stops. Once the basket already covers the minimum, the floor is 1.
     */
    @Click
    void minus() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.DECREASE_PRODUCT_COUNT_CLICK);
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        if (menuItem != null) {
            int availableCount = menuItem.getMinOrder() - BasketModel.getInstance().getProductCount(basketProductModel);
            if (availableCount < 1) {
                availableCount = 1;
            }
            // The count is decreased only while it is above the floor; otherwise the tap does
            // nothing, not even an analytics-free refresh.
            if (basketProductModel.getCount() > availableCount) {
                add(-1);
                count.setText(String.valueOf(basketProductModel.getCount()));
                minus(count);
                calculate();
            }
        }
    }

    /**
     * Moves the try-also pager forward one page. The page listener then records the new
     * currentPosition and updates the arrows.
     */
    @Click(R.id.right_btn)
    void clickRightBtn() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem == null) {
            return;
        }
        if (currentPosition > menuItem.getTryAlso().size()) {
            return;
        }
        pager.setCurrentItem(currentPosition + 1);
    }

    @Click(R.id.left_btn)
    void clickLeftBtn() {
        if (currentPosition == 0) {
            return;
        }
        pager.setCurrentItem(currentPosition - 1);
    }

    /**
     * Steps the image pager back one page, doing nothing on the first page or before the adapter
     * exists.
     */
    @Click(R.id.top_image_left)
    void clickTopLeftButton() {
        if (mTopPagerAdapter != null) {
            int currentItem = topPager.getCurrentItem();
            if (currentItem != 0) {
                topPager.setCurrentItem(currentItem - 1);
            }
        }
    }


    @Click(R.id.top_image_right)
    void clickTopRightButton() {
        if (mTopPagerAdapter != null) {
            int currentItem = topPager.getCurrentItem();
            // Bounded by the last index of mTopFragments, so the pager never moves past the final
            // image.
            if (currentItem < mTopFragments.size() - 1) {
                topPager.setCurrentItem(currentItem + 1);
            }
        }
    }

    /**
     * The first page is the item's own image, or the category image when the item has none; any
     * additional images follow it. Arrow visibility starts for page 0, then the listener keeps it
     * in step.
     */
    private void initTopImagePager() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        mTopFragments.clear();

        if (menuItem != null) {
            String src = (TextUtils.isEmpty(menuItem.getSrc())) ? RealmManager.getInstance().getMenuCategoryImage(menuItem.getParentMenu()) : menuItem.getSrc();
            mTopFragments.add(
                    FragmentProductTopImage_.builder()
                            .src(src)
                            .build()
            );

            if (menuItem.hasAdditionalImages()) {
                for (MenuItemAdditionalImages image : menuItem.getAdditionalImages()) {
                    mTopFragments.add(
                            FragmentProductTopImage_.builder()
                                    .src(image.getSrc())
                                    .build()
                    );
                }
            }
            int pageCount = mTopFragments.size();
            if (pageCount == 0 || pageCount == 1) {
                topImageLeft.setVisibility(View.INVISIBLE);
                topImageRight.setVisibility(View.INVISIBLE);
            } else {
                // With two or more pages the view starts on page 0, so only the right arrow is
                // shown.
                topImageLeft.setVisibility(View.INVISIBLE);
                topImageRight.setVisibility(View.VISIBLE);
            }

            // The child fragment manager is used because the image pages are nested inside this
            // fragment.
            mTopPagerAdapter = new MyTopPagerAdapter(getChildFragmentManager());
            topPager.setAdapter(mTopPagerAdapter);
            topPager.setCurrentItem(0);
            // Turning off clipping lets neighbouring pages draw outside the pager's padding.
            topPager.setClipToPadding(false);
            topPager.setClipChildren(false);

            topPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    topImageLeft.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                    // The right arrow hides on the last page, judged by the adapter's current
                    // count.
                    topImageRight.setVisibility(position == (mTopPagerAdapter.getCount() - 1) ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void onPageScrollStateChanged(final int state) {
                }
            });


        } else {
            topImageLeft.setVisibility(View.INVISIBLE);
            topImageRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The left arrow starts hidden while on the first page. The right arrow is shown only for more
     * than two items, because each page holds two; three items make two pages, so the arrow
     * appears.
     */
    private void initTryAlsoSection() {
        if (currentPosition == 0) {
            left_btn.setVisibility(View.INVISIBLE);
        }
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        right_btn.setVisibility((menuItem != null && menuItem.getTryAlso().size() > 2) ? View.VISIBLE : View.INVISIBLE);

        initTryAlsoPager();
        also_try_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs the try-also items into pages. With an odd count the last page gets only id1; for
     * example, five items give pages (0,1), (2,3) and (4). Each page also receives parentId, this
     * item's id.
     */
    private void initTryAlsoPager() {
        mFragments.clear();

        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem != null) {
            // two products per page
            for (int i = 0; i < menuItem.getTryAlso().size(); i += 2) {
                FragmentTryAlso_.FragmentBuilder_ fragmentBuilder = FragmentTryAlso_.builder();
                fragmentBuilder.arg("id1", (Serializable) menuItem.getTryAlso().get(i));

                if (menuItem.getTryAlso().size() != i + 1) {
                    fragmentBuilder.arg("id2", (Serializable) menuItem.getTryAlso().get(i + 1));
                }
                fragmentBuilder.arg("parentId", id);
                mFragments.add(
                        fragmentBuilder.build()
                );
            }

            mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
            pager.setAdapter(mPagerAdapter);
            pager.setCurrentItem(0);
            pager.setClipToPadding(false);
            pager.setClipChildren(false);
            // Page margin is in pixels.
            pager.setPageMargin(50);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    // currentPosition is stored before checkPagePosition reads it.
                    currentPosition = position;
                    checkPagePosition();
                }

                @Override
                public void onPageScrollStateChanged(final int state) {
                }
            });
        }
    }

    /**
     * Tops the working count up so that basket plus count reaches the minimum order. For example,
     * with minOrder 4, basket 1 and count 0, the delta is 3, so 3 is added. With count 2 and the
     * same delta, 1 is added. When the delta is not above the count and the count is 0, the full
     * minOrder is added; with minOrder 4 and basket 4 the count becomes 4.
     */
    private void initialiseItemCount() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        if (menuItem != null) {
            int basketProductCount = BasketModel.getInstance().getProductCount(basketProductModel);
            int currentProductCount = basketProductModel.getCount();
            int minInOrderCount = menuItem.getMinOrder();

            int delta = minInOrderCount - basketProductCount;
            if (delta > currentProductCount) {
                add(delta - currentProductCount);
            } else if (currentProductCount == 0) {
                add(menuItem.getMinOrder());
            }

            calculate();
        }
    }

    /**
     * Reads mPagerAdapter without a null check. It is called only from the pager listener, which
     * is registered after that adapter is set.
     */
    void checkPagePosition() {
        left_btn.setVisibility(currentPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        right_btn.setVisibility(currentPosition == (mPagerAdapter.getCount() - 1) ? View.INVISIBLE : View.VISIBLE);
    }


    @Click(R.id.aditional_la)
    void additionalLayout() {
        // The icon is chosen from the visibility just set, so an open section shows ic_up and a
        // closed one shows ic_down.
        extraDescription_layout.setVisibility(extraDescription_layout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        extra_image.setImageResource(extraDescription_layout.getVisibility() == View.GONE ? R.drawable.ic_down : R.drawable.ic_up);

        if (extraDescription_layout.getVisibility() == View.VISIBLE) {
            scrollToExtra();
        }
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.ADDITIONAL_INFO_CLICK);
    }

    /**
     * The 300 ms delay lets the newly shown section lay out before scrolling to the bottom. The
     * call is skipped if the view was destroyed in the meantime.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread(delay = 300)
    void scrollToExtra() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * A zero count is ignored. With variants, the item is not added to BasketModel here; the
     * dialog gets the id and the current count. Without variants, the model goes straight into the
     * basket, the count resets to 1 and may then be topped up again by initialiseItemCount.
     */
    @Click(R.id.into_busket)
    void addToBasket() {
        if (basketProductModel.getCount() == 0) {
            return;
        }
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.ADD_TO_CART);
        if (hasAdditionVariants()) {
            DialogAddIngredients_ dialogAddIngredients = new DialogAddIngredients_();
            dialogAddIngredients.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putInt("productCount", basketProductModel.getCount());
            dialogAddIngredients.setArguments(bundle);
            dialogAddIngredients.show(getFragmentManager(), "");

            initialiseItemCount();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_INGREDIENTS_DIALOG);
        } else {
            BasketModel.getInstance().addProduct(basketProductModel);
            basketProductModel.setCount(1);
            count.setText(String.valueOf(basketProductModel.getCount()));
            initialiseItemCount();
            animateAddToCart();
            initPrice();
        }
        calculate();
    }

    /**
     * The top button shrinks, fades and drops by its own height over 300 ms, then springs back. At
     * the same time the bottom copy flies toward the top-right corner and is then snapped back,
     * invisible, to its captured start point in 1 ms, ready for the next tap.
     */
    private void animateAddToCart() {
        final float original_x_position = into_busket_buttom.getX();
        final float original_y_position = into_busket_buttom.getY();

        // If the fragment has no activity, size stays at 0, so the flying button heads for x =
        // -50.
        Point size = new Point();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        }
        final int x = size.x;
        final Runnable hideBottomButton = new Runnable() {
            @Override
            public void run() {
                into_busket_buttom.animate()
                        .alpha(0)
                        .x(original_x_position)
                        .y(original_y_position)
                        .setDuration(1)
                        .start();
            }
        };
        Runnable showTopButton = new Runnable() {
            @Override
            public void run() {
                into_busket.animate()
                        .alpha(1)
                        .translationY(0)
                        .scaleX(1)
                        .setInterpolator(new LinearOutSlowInInterpolator())
                        .setDuration(200)
                        .start();
            }
        };
        into_busket.animate()
                .alpha(0)
                .translationY(into_busket.getHeight())
                .scaleX(0.5f)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setDuration(300)
                .withEndAction(showTopButton)
                .start();

        into_busket_buttom.animate()
                .alpha(1)
                .x(x - 50)
                .y(-50)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300)
                .withEndAction(hideBottomButton)
                .start();
    }

    /**
     * Builds plain text from the absolute image URL, a newline and the description. The category
     * image is used when the item has none, and with neither the text starts with a bare newline.
     */
    @Click(R.id.share)
    void share() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SHARE_CLICK);
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        if (menuItem != null) {
            String shareImage;
            if (TextUtils.isEmpty(menuItem.getSrc())) {
                int parentID = menuItem.getParentMenu();
                String parentImage = RealmManager.getInstance().getMenuCategoryImage(parentID);
                shareImage = !TextUtils.isEmpty(parentImage) ? ("https://shop.example" + parentImage) : "";
            } else {
                shareImage = "https://shop.example" + menuItem.getSrc();
            }
            String shareString = shareImage + "\n" + menuItem.getDescription();

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        }
    }

    @Click
    void image_open_layout() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(basketProductModel.getMenuItemId());
        // Opens the full image only when the item has its own image and the host activity is not
        // already showing one. The flag is set before showImage so that repeat taps are ignored.
        // The host activity must be ActivityProductInfo_ or the cast throws.
        if (menuItem != null && !TextUtils.isEmpty(menuItem.getSrc()) && !((ActivityProductInfo_) getActivity()).isImageShow()) {
            ((ActivityProductInfo_) getActivity()).setImageShow(true);
            trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FULL_IMAGE_CLICK);
            final String imageUrl;
            int parentID = menuItem.getParentMenu();
            String parentImage = RealmManager.getInstance().getMenuCategoryImage(parentID);
            imageUrl = "https://shop.example" + (!TextUtils.isEmpty(menuItem.getSrc()) ?
                    menuItem.getSrc() :
                    parentImage);
            ((ActivityProductInfo_) getActivity()).showImage(imageUrl);
        }
    }

    /**
     * Increases slide the count in from the right and decreases from the left, each over 200 ms.
     */
    private void plus(TextView view) {
        YoYo.with(Techniques.SlideInRight)
                .duration(200)
                .playOn(view);
    }

    private void minus(TextView view) {
        YoYo.with(Techniques.SlideInLeft)
                .duration(200)
                .playOn(view);
    }

    /**
     * Serves the try-also pages straight from mFragments.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Parcelable saveState() {
            // Clears the per-page saved states that the base class puts in its bundle, so restored
            // pages start fresh rather than from saved fragment state.
            Bundle bundle = (Bundle) super.saveState();
            if (bundle != null) { // don't keep the saved fragment states
                bundle.putParcelableArray("states", null);
            }
            return bundle;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the data set
            // changes.
            return POSITION_NONE;
        }
    }

    /**
     * Serves the top images from mTopFragments, with the same state dropping and page recreation
     * as the try-also adapter.
     */
    public class MyTopPagerAdapter extends FragmentStatePagerAdapter {
        MyTopPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mTopFragments.size();
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = (Bundle) super.saveState();
            if (bundle != null) { // don't keep the saved fragment states
                bundle.putParcelableArray("states", null);
            }
            return bundle;
        }

        @Override
        public Fragment getItem(int position) {
            return mTopFragments.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * Skipped if the view has been destroyed. The size line combines size and calories when
     * calories are present. It is hidden once the text turns out empty and is never made visible
     * again here.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void initPrice() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem == null) {
            return;
        }
        in_count.setText(getString(R.string.piece, basketProductModel.getCount()));
        Double price = menuItem.getPrice();
        if (price != null) {
            pizzaPrice.setText(Utils.doubleToFormattedString(price));
        }
        if (TextUtils.isEmpty(menuItem.getCalorie())) {
            pizzaSize.setText(menuItem.getSizeName());
        } else {
            pizzaSize.setText(getString(R.string.calorie_per_gramm, menuItem.getSizeName(), menuItem.getCalorie()));
        }
        if (TextUtils.isEmpty(pizzaSize.getText())) {
            pizzaSize.setVisibility(View.GONE);
        }
    }

    /**
     * Prices and counts are refreshed on every resume, so changes to the basket made elsewhere,
     * such as in the ingredients dialog, are reflected when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        initPrice();
        initialiseItemCount();
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem != null) {
            trackProductDetails(menuItem.getProduct());
        }
    }

    /**
     * Variants mean any ingredients, cooking options or combos, or more than one option; a single
     * option alone does not count. A missing item counts as having none.
     */
    private boolean hasAdditionVariants() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem != null) {
            return
                    !Utils.isEmpty(menuItem.getIngredients()) ||
                            !Utils.isEmpty(menuItem.getCookingOptions()) ||
                            !Utils.isEmpty(menuItem.getMenuItemCombos()) ||
                            menuItem.getOptions().size() > 1;
        }
        return false;
    }

    /**
     * Without variants the button shows price × count; for example, 250.0 × 3 is formatted as the
     * 750 total. With variants it shows a generic label instead. A null price leaves both the
     * price and the button text untouched.
     */
    void calculate() {
        MenuCategoryItem menuItem = RealmManager.getInstance().getMenuItem(id);
        if (menuItem != null) {
            Double price = menuItem.getPrice();

            if (price != null) {
                pizzaPrice.setText(Utils.doubleToFormattedString(price));
                if (!hasAdditionVariants()) {
                    into_busket.setText(getString(R.string.into_basket_dialog_sum, Utils.doubleToFormattedString(price * basketProductModel.getCount())));
                } else {
                    into_busket.setText(getString(R.string.into_basket_variants));
                }
            }
        }
    }

    /**
     * The parameter shadows the count field, so the view is reached through this.count.
     */
    private void add(int count) {
        basketProductModel.add(count);
        this.count.setText(String.valueOf(basketProductModel.getCount()));
    }
}
