/*
 * Shows menu items as swipeable pages, one FragmentProductInfo per item. When opened from the
 * basket with an id, only that item is shown. Otherwise every item matching searchText is shown,
 * starting at the item whose id equals id. The action bar title follows the parent category of the
 * current page. onSlide lets a page jump to another item, and back or up then returns once to the
 * page it jumped from before the screen closes.
 */
package ru.quarorel.dpsorder;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.dialogs.DialogImage_;
import ru.quarorel.dpsorder.fragments.FragmentProductInfo_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.StoppedViewPager;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_product_info)
public class ActivityProductInfo extends BaseDPSOrderActivity {

    @Extra
    Integer id;

    @Extra
    boolean fromBasket;

    @ViewById
    StoppedViewPager pager;

    @ViewById
    ImageView image_back;

    /**
     * Created only once onDataLoad runs, so it stays null when initActivity returns early.
     */
    MyPagerAdapter mPagerAdapter;

    List<Fragment> fragmentList = new ArrayList<>();

    @Extra
    String searchText = "";

    /**
     * Page to return to on back after an onSlide jump, or -1 when back should close the screen.
     */
    int last_position = -1;
    /**
     * Target page of the most recent onSlide jump. It is compared against later selections to tell
     * when the user has swiped away from that target.
     */
    int move_position = -1;

    /**
     * Pages come straight from fragmentList by index. Returning POSITION_NONE makes the pager
     * treat every page as changed, so all pages are rebuilt whenever the adapter is notified of a
     * change.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = (Bundle) super.saveState();
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
            return bundle;
        }


        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    private boolean isImageShow = false;

    public boolean isImageShow() {
        return isImageShow;
    }

    public void setImageShow(boolean imageShow) {
        isImageShow = imageShow;
    }

    /**
     * Returns the fragment at the pager's current index. It returns null when the pager isn't
     * injected or the index is outside the list, as happens before pages are loaded.
     */
    public Fragment getCurrentFragmentProductInfo() {
        if (pager != null) {
            if (fragmentList != null) {
                int current_index = pager.getCurrentItem();
                if(current_index < fragmentList.size())
                    return fragmentList.get(current_index);
            }
        }
        return null;
    }



    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen stays blank, with no adapter, unless it was opened from the basket or the
        // search finds items. The background image skips both the memory and disk caches.
        if (fromBasket || !Utils.isEmpty(RealmManager.getInstance().searchMenuItems(searchText))) {

            Glide.with(this).load(R.drawable.product_info_background).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image_back);
        } else {
            return;
        }

        // From the basket with an id, only that one item is paged. If the item no longer exists,
        // nothing is loaded.
        if (fromBasket && id != null) {
            MenuCategoryItem menuCategoryItem = RealmManager.getInstance().getMenuItem(id);
            if (menuCategoryItem == null)
                return;
            List<MenuCategoryItem> menuCategoryItems = new ArrayList<>();
            menuCategoryItems.add(menuCategoryItem);
            onDataLoad(menuCategoryItems);
        } else {
            onDataLoad(RealmManager.getInstance().searchMenuItems(searchText));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackPage(AnalyticsPages.PRODUCT_INFO);
    }

    public void showImage(String url) {
        // The image URL is passed to the dialog fragment under the "url" argument key.
        DialogImage_ dialogImage = new DialogImage_();
        dialogImage.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style_image);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        dialogImage.setArguments(bundle);
        dialogImage.show(getSupportFragmentManager(), "");
    }

    @UiThread
    void onDataLoad(final List<MenuCategoryItem> menuCategoryItems) {
        // Starts at 0 when id is null or not among the items. For example, with item ids [5, 9,
        // 12] and id 9, the loop sets position to 1.
        int position = 0;
        for (int i = 0; i < menuCategoryItems.size(); i++) {
            MenuCategoryItem item = menuCategoryItems.get(i);
            fragmentList.add(FragmentProductInfo_.builder().id(item.getId()).build());
            if (id != null && item.getId() == id.intValue()) {
                position = i;
            }
        }

        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mPagerAdapter);
        // Keeps one page on each side alive. The margin of 50 is in pixels.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(position);
        pager.setClipToPadding(false);
        pager.setClipChildren(false);


        pager.setPageMargin( 50);

        if (getSupportActionBar() != null && position < menuCategoryItems.size())
            getSupportActionBar().setTitle(RealmManager.getInstance().getMenuCategoryName(menuCategoryItems.get(position).getParentMenu()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page next to the last jump target means the user swiped away from
                // it, so the back-return point is dropped. For example, after a jump to page 4,
                // swiping to 5 gives 4 == 5 - 1, so last_position becomes -1 and back now closes
                // the screen.
                if (move_position == position - 1 || move_position == position + 1) {
                    last_position = -1;
                }

                if (getSupportActionBar() != null && position < menuCategoryItems.size()) {
                    getSupportActionBar().setTitle(RealmManager.getInstance().getMenuCategoryName(menuCategoryItems.get(position).getParentMenu()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Swiping is turned off while the pager settles and on again once it is idle, so a
                // new swipe cannot start mid-animation.
                if(state == ViewPager.SCROLL_STATE_SETTLING){
                    pager.setSwipeable(false);
                }
                if (state == ViewPager.SCROLL_STATE_IDLE){
                    pager.setSwipeable(true);
                }

            }
        });
    }

    public void onSlide(int menuCategoryItemID) {
        // Looks the id up in the search results, records the current page as the return point and
        // moves to the match. If several items share the id, the last match wins.
        List<MenuCategoryItem> menuCategoryItems = RealmManager.getInstance().searchMenuItems(searchText);
        for (int i = 0; i < menuCategoryItems.size(); i++) {
            if (menuCategoryItems.get(i).getId() == menuCategoryItemID) {
                last_position = pager.getCurrentItem();
                move_position = i;
                pager.setCurrentItem(i);
            }
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // BasketModel is given the basket menu item and its text view, then refreshes the texts.
        // Tapping it returns to the basket by finishing when opened from there, and otherwise
        // opens a new basket screen.
        MenuItem cardMenuItem = menu.findItem(R.id.card);
        cardMenuItem.setVisible(true);
        TextView textView = cardMenuItem.getActionView().findViewById(R.id.card_menu);
        BasketModel.getInstance().addBasketText(textView);
        cardMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.GO_TO_CART_CLICK);
                if (fromBasket)
                    finish();
                else
                    ActivityBasket_.intent(ActivityProductInfo.this).start();
            }
        });
        BasketModel.getInstance().addBasketMenu(cardMenuItem);
        BasketModel.getInstance().refreshTexts();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        Utils.hideProgress();
        // Back after a jump returns to the previous page once and clears the return point. The
        // next back closes the screen.
        if (last_position != -1) {
            pager.setCurrentItem(last_position);
            last_position = -1;
        } else {
            finish();
        }
    }
}
