/*
 * Shows the menu as an expandable list built by showMenu from the Realm menu. groups and children
 * are rebuilt on every call, and the click listeners index them by list position. While the screen
 * is resumed, a receiver for the UNAUTHORIZED broadcast reloads the menu in the background, then
 * refresh redraws it on the UI thread. handleExtras reads the launch extras to show a rating
 * dialog and to pick which promotion to open in the panel. The history button swaps a history
 * fragment into the container and hides the list; menu and Back reverse that. A static flag stops
 * repeated card taps from opening more than one card screen.
 */
package ru.quarorel.dpsorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.ExpandableListAdapter;
import ru.quarorel.dpsorder.fragments.FragmentHistory_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

/**
 * Main screen: the menu categories, the basket badge, a promotion panel, and the ways to the order
 * history, the card screen and the about screen.
 */
@EActivity(R.layout.activity_main)
public class ActivityMain extends BaseDPSOrderActivity {

    /**
     * Set when a card screen is opened, so a second tap does not open another one; the card
     * screen resets it when it closes.
     */
    private static boolean cardActivityAlreadyRun = false;

    /**
     * Static, so the flag is shared by every instance of this screen and can be set without one.
     */
    public static void setCardActivityAlreadyRun(boolean alreadyRun) {
        cardActivityAlreadyRun = alreadyRun;
    }

    /**
     * Boxed, so null means no banner; a non-null value wins over every push extra in handleExtras.
     */
    @Extra
    Integer bannerPromotion;

    /**
     * Consulted only when no positive promo_action came in and one of the show flags is set; its
     * default of 0 then fails the > 0 check and nothing opens.
     */
    @Extra
    int actionToShow;

    /**
     * Null shows the top-level categories of every cuisine.
     */
    @Extra
    Integer selectedCuisineId;

    @ViewById
    ExpandableListView menu_list;

    @ViewById
    LinearLayout promotion_panel;

    @ViewById
    TextView promotion_name, promotion_description;

    /**
     * Read by expandAction, so setPromoAction must run first.
     */
    private int promoAction = -1;
    /**
     * groups and children are replaced together on every showMenu call, so the listeners always
     * index the lists given to the current adapter.
     */
    private List<MenuCategory> groups;
    private Map<MenuCategory, List<MenuCategory>> children;

    /** LifecycleHandler sends this while the menu is empty: the menu is loaded again. */
    private final BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reloadMenu is @Background, so the request leaves the main thread on which onReceive
            // runs.
            reloadMenu();
        }
    };

    @AfterViews
    void initActivity() {
        menu_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MenuCategory group = groups.get(groupPosition);
                // A group with children expands like a normal group; a group without children
                // opens its own category.
                if (!children.get(group).isEmpty()) {
                    return false; // expands or collapses the group
                }
                openCategory(group);
                return true;
            }
        });
        menu_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openCategory(children.get(groups.get(groupPosition)).get(childPosition));
                return true;
            }
        });
        // Runs first because the empty check below reads the groups it builds.
        showMenu();
        // A start that went on after a failed load (the splash's retry) brings no menu nor settings,
        // so LifecycleHandler sends no UNAUTHORIZED: load the menu here.
        if (groups.isEmpty() && !Settings.isDeliveryAvailable()) {
            reloadMenu();
        }
        handleExtras();
    }

    /**
     * Acts on the extras the splash forwards: the order rating (status 3) or the service rating
     * from a push, and the promotion to show.
     */
    private void handleExtras() {
        Intent intent = getIntent();
        String order = intent.getStringExtra("order");
        String status = intent.getStringExtra("status");
        String restaurantName = intent.getStringExtra("restaurant_name");
        String restaurantNumber = intent.getStringExtra("restaurant_number");
        // A non-numeric value is logged and skipped, and the promotion handling below still runs.
        try {
            if (order != null && status != null) {
                // Only the completed status shows the rating: status STATUS_COMPLETED with order
                // "512" rates order 512, and any other status shows nothing.
                if (Integer.parseInt(status) == HistoryModel.STATUS_COMPLETED) {
                    Utils.showRate(this, Integer.parseInt(order));
                }
            } else if (restaurantName != null && restaurantNumber != null) {
                // Reached only when the order/status pair is missing.
                Utils.showServiceDialog(this, restaurantName, Integer.parseInt(restaurantNumber));
            }
        } catch (NumberFormatException e) {
            Logger.w("DPSO", e);
        }

        // A banner's promotion comes first, then a promotion push, then the action a push asks to open.
        int promotionId = intent.getIntExtra("promo_action", -1);
        // Any one of the three flags counts as a request to open an action.
        boolean openAction = intent.getBooleanExtra("showAction", false)
                || intent.getBooleanExtra("expand_action", false)
                || intent.getBooleanExtra("show_events", false);
        // Examples: bannerPromotion 4 with promo_action 7 gives 4; no banner with promo_action 7
        // gives 7. No banner, no promo_action (-1), showAction set and actionToShow 9 gives 9. The
        // brand picker sets only a flag, so actionToShow stays 0 and no panel opens.
        if (bannerPromotion != null) {
            promotionId = bannerPromotion;
        } else if (promotionId <= 0 && openAction) {
            promotionId = actionToShow;
        }
        if (promotionId > 0) {
            setPromoAction(promotionId);
            expandAction();
        }
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume, where LifecycleHandler sends the broadcast.
        registerReceiver(unauthorizedReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".UNAUTHORIZED"));
        super.onResume();
        // The card screen is closed once this screen is back.
        cardActivityAlreadyRun = false;
        // Redraws the basket badge, since the basket may have changed on another screen.
        BasketModel.getInstance().refreshTexts();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no reload can start while the screen is
        // paused.
        unregisterReceiver(unauthorizedReceiver);
        super.onPause();
    }

    @Background
    void reloadMenu() {
        // The return value is not used here; refresh rebuilds the list from what RealmManager then
        // holds.
        RequestManager.getInstance().getMenu();
        // With REUSE, this call from the background thread is posted to the UI thread, while a
        // call already on the UI thread runs at once.
        refresh();
    }

    /** Updates the basket badge and the menu list. */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refresh() {
        BasketModel.getInstance().refreshTexts();
        showMenu();
    }

    /** Top-level categories (of the picked cuisine, if any) are the groups; their sub-categories (by parentId) the children. */
    private void showMenu() {
        // Example: A (id 1) and B (id 2) with no parent and C with parent 1 give groups [A, B],
        // with children A: [C] and B: []. A child whose parent is not a shown group, such as one
        // from another cuisine, is dropped.
        List<MenuCategory> menu = RealmManager.getInstance().getMenu();
        groups = new ArrayList<>();
        children = new HashMap<>();
        for (MenuCategory category : menu) {
            if (category.getParentId() == null && (selectedCuisineId == null || selectedCuisineId.equals(category.getCuisineId()))) {
                groups.add(category);
                children.put(category, new ArrayList<MenuCategory>());
            }
        }
        for (MenuCategory category : menu) {
            if (category.getParentId() != null) {
                for (MenuCategory group : groups) {
                    if (group.getId() == category.getParentId()) {
                        children.get(group).add(category);
                    }
                }
            }
        }
        // A new adapter is set on each rebuild, so the list shows the fresh groups and children.
        menu_list.setAdapter(new ExpandableListAdapter(this, groups, children));
    }

    /** Opens the product pages on the category's first item. */
    private void openCategory(MenuCategory category) {
        // A category without items does nothing when tapped.
        if (!Utils.isEmpty(category.getItems())) {
            ActivityProductInfo_.intent(this).id(category.getItems().get(0).getId()).start();
        }
    }

    public void setPromoAction(int promoAction) {
        this.promoAction = promoAction;
    }

    /** Shows the promotion set by setPromoAction in the panel above the menu. */
    public void expandAction() {
        // With no stored promotion for the id, the panel keeps its current visibility.
        Promotion promotion = RealmManager.getInstance().getPromotion(promoAction);
        if (promotion != null) {
            promotion_name.setText(promotion.getName());
            promotion_description.setText(promotion.getDescription());
            promotion_panel.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.promotion_panel)
    void closePromotion() {
        // Tapping anywhere on the panel hides it; nothing else is reset.
        promotion_panel.setVisibility(View.GONE);
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Click(R.id.history_button)
    void showHistory() {
        // A fragment is added only if none is present, so repeated taps do not stack history
        // fragments.
        if (getCurrentFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, FragmentHistory_.builder().build())
                    .commitNow();
        }
        menu_list.setVisibility(View.GONE);
    }

    @Click(R.id.menu_button)
    void hideHistory() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            // commitNow applies the removal at once, so getCurrentFragment returns null straight
            // after; onBackPressed depends on that.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
        menu_list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // With the history open, Back returns to the menu instead of leaving the screen.
        if (getCurrentFragment() != null) {
            hideHistory();
        } else {
            super.onBackPressed();
        }
    }

    @Click(R.id.card_button)
    void openCard() {
        // Ignores taps until the flag is cleared, which onResume does once this screen is back in
        // front.
        if (cardActivityAlreadyRun) {
            return;
        }
        cardActivityAlreadyRun = true;
        Account account = Settings.getAccount();
        // No account, or an account without a card number, opens the no-card screen.
        if (account == null || TextUtils.isEmpty(account.card_number)) {
            ActivityNoCard_.intent(this).start();
        } else {
            ActivityMyCard_.intent(this).start();
        }
    }

    @Click(R.id.about_button)
    void openAbout() {
        ActivityAboutApp_.intent(this).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem cardMenuItem = menu.findItem(R.id.card);
        cardMenuItem.setVisible(true);
        // The action view's text is registered with BasketModel, and the refreshTexts call below
        // fills it.
        BasketModel.getInstance().addBasketText(cardMenuItem.getActionView().findViewById(R.id.card_menu));
        cardMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.GO_TO_CART_CLICK);
                // Tapping the badge logs the analytics event and then opens the basket.
                ActivityBasket_.intent(ActivityMain.this).start();
            }
        });
        BasketModel.getInstance().addBasketMenu(cardMenuItem);
        BasketModel.getInstance().refreshTexts();
        return super.onCreateOptionsMenu(menu);
    }
}
