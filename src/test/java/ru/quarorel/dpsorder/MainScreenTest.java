package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen (issue 8): the menu, the product pages, the basket badge, the card entry and a promotion push. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void aCategoryOpensItsFirstProductAndAnAddShowsOnTheBadge() {
        ActivityMain_ main = startApp();
        idleUntil("the menu", () -> main.menu_list.getCount() == 3);
        main.menu_list.performItemClick(main.menu_list.getChildAt(0), 0, 0); // "Пицца" opens its sub-categories
        layOut(main);
        assertEquals("Классические", ((TextView) main.menu_list.getChildAt(1).findViewById(R.id.text)).getText());
        main.menu_list.performItemClick(main.menu_list.getChildAt(1), 1, 0);

        ActivityProductInfo_ product = next(main, ActivityProductInfo_.class);
        idleUntil("the product page", () -> product.getCurrentFragmentProductInfo() != null
                && product.getCurrentFragmentProductInfo().getView() != null);
        Fragment page = product.getCurrentFragmentProductInfo();
        assertTrue(screenText(page.getView()).contains("Маргарита"));
        page.getView().findViewById(R.id.into_busket).performClick();
        idleUntil("the options dialog", () -> product.getSupportFragmentManager().findFragmentByTag("") != null);
        DialogFragment options = (DialogFragment) product.getSupportFragmentManager().findFragmentByTag("");
        options.getDialog().findViewById(R.id.into_busket).performClick();

        TextView badge = main.findViewById(R.id.card_menu);
        idleUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        next(main, ActivityBasket_.class);
    }

    @Test
    public void theCardScreenOpensOnlyOnceAtATime() {
        ActivityMain_ main = startApp();
        View card = main.findViewById(R.id.card_button);
        card.performClick();
        card.performClick();
        ActivityController<ActivityNoCard_> noCard = Robolectric.buildActivity(ActivityNoCard_.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertNull("a second tap opens nothing", shadowOf(main).getNextStartedActivity());

        noCard.pause().stop().destroy();
        card.performClick();
        next(main, ActivityNoCard_.class);
    }

    @Test
    public void aPromotionPushShowsThatPromotionAboveTheMenu() {
        Bundle push = new Bundle();
        push.putString("promo_action", "805");
        ActivityMain_ main = startApp(push);
        assertEquals(View.VISIBLE, main.promotion_panel.getVisibility());
        assertEquals("Бесплатная доставка от 1500 ₽", main.promotion_name.getText().toString());
        main.promotion_panel.performClick();
        assertEquals(View.GONE, main.promotion_panel.getVisibility());
    }

    private static void layOut(ActivityMain_ main) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }
}
