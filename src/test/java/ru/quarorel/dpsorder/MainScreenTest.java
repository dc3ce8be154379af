/*
 * Checks the main screen's menu list, the opening of product pages, the basket badge, and the
 * guard that keeps the card screen from opening twice. page and text come from ProductCardTest and
 * read the product page of an opened ActivityProductInfo. Each test starts the app and waits with
 * idleUntil wherever the screen fills in later.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.ProductCardTest.page;
import static ru.quarorel.dpsorder.ProductCardTest.text;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The main screen: the menu, the product pages, the basket badge and the card entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest extends AppTestSupport {

    @Test
    public void aCategoryOpensItsFirstProductAndAnAddShowsOnTheBadge() {
        ActivityMain_ main = startApp();
        // The menu loads after start, so the test waits for its three groups.
        idleUntil("the menu", () -> main.menu_list.getCount() == 3);
        // "Закуски и напитки" opens its sub-categories; "Закуски" opens its first product.
        main.menu_list.performItemClick(null, main.menu_list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        // The first click expanded group 1, which gives child (1, 0) a flat position in the list.
        main.menu_list.performItemClick(null, main.menu_list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        View fries = page(next(main, ActivityProductInfo_.class));
        assertEquals("Картофель фри", text(fries, R.id.title_pizza));

        fries.findViewById(R.id.into_busket).performClick();
        TextView badge = main.findViewById(R.id.card_menu);
        // The badge becomes visible only once the basket has an item.
        idleUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void theCardScreenOpensOnlyOnceAtATime() {
        ActivityMain_ main = startApp();
        View card = main.findViewById(R.id.card_button);
        card.performClick();
        card.performClick();
        // getNextStartedActivity takes the intent it returns, so the second call shows whether the
        // second tap started anything.
        ActivityController<ActivityNoCard_> noCard = Robolectric.buildActivity(ActivityNoCard_.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertNull("a second tap opens nothing", shadowOf(main).getNextStartedActivity());

        // Closing the card screen through to destroy frees the guard, so a later tap opens it
        // again.
        noCard.pause().stop().destroy();
        card.performClick();
        next(main, ActivityNoCard_.class);
    }
}
