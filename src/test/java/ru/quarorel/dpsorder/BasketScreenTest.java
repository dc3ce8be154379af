/*
 * Drives the basket screen on a fixed 360 × 640 dp xhdpi configuration. Each test starts the app,
 * fills the shared basket directly, opens the basket from the main screen, then taps row controls
 * and checks row texts and the basket total. row() idles the main looper before reading a child so
 * relayouts and animations have landed, and openCounter taps a row's price and waits until the
 * plus/minus counter shows.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.ProductCardTest.page;
import static ru.quarorel.dpsorder.ProductCardTest.text;
import static ru.quarorel.dpsorder.ProductCardTest.units;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.quarorel.dpsorder.model.BasketModel;

/**
 * The basket screen, opened from the main screen's basket badge. Lines are put in the
 * shared basket as the product screens put them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BasketScreenTest extends AppTestSupport {

    @Test
    public void plusMinusIngredientAndLineRemovalGiveTheRightCountsAndTotal() {
        ActivityMain_ main = startApp();
        // Line total 550 + 70.5 = 620.5; with 4 × 90 for the wings the basket holds 980.5.
        BasketModel.getInstance().addProduct(product(101, 1012, 1, 2013)); // Маргарита 30 см 550 ₽ with Бекон 70.5 ₽
        BasketModel.getInstance().addProduct(product(105, 1051, 4)); // wings, 90 ₽, sold from 3
        ActivityBasket_ basket = openBasket(main);
        assertEquals("1 × 550", text(row(basket, 0), R.id.pizzaPrice));
        assertEquals("70.5", text(row(basket, 0), R.id.ingr_prise));
        assertEquals("4 × 90", text(row(basket, 1), R.id.pizzaPrice));
        assertEquals(980.5, BasketModel.getInstance().getTotal(), 0.001);

        openCounter(basket, 0).findViewById(R.id.plus).performClick();
        assertEquals("2", text(row(basket, 0), R.id.count));
        // 2 × 620.5 + 360 = 1601.
        assertEquals(1601.0, BasketModel.getInstance().getTotal(), 0.001);

        openCounter(basket, 1).findViewById(R.id.minus).performClick();
        assertEquals("3", text(row(basket, 1), R.id.count));
        // One wing less: 1601 − 90 = 1511.
        assertEquals(1511.0, BasketModel.getInstance().getTotal(), 0.001);

        row(basket, 0).findViewById(R.id.ingr_remove).performClick();
        assertEquals(View.GONE, row(basket, 0).findViewById(R.id.addIngridients).getVisibility());
        // Without Бекон the pizza line is 2 × 550 = 1100, plus 3 × 90 = 1370.
        assertEquals(1370.0, BasketModel.getInstance().getTotal(), 0.001);

        row(basket, 1).findViewById(R.id.remove).performClick();
        assertEquals(1, basket.basket_list.getCount());
        assertEquals("2 × 550", text(row(basket, 0), R.id.pizzaPrice));
        assertEquals(2, units());
        // Only the two pizzas remain: 2 units, 1100.
        assertEquals(1100.0, BasketModel.getInstance().getTotal(), 0.001);
    }

    @Test
    public void minusAtTheMinimumDropsTheLineAndTheCounterHidesAfterThreeSeconds() {
        ActivityMain_ main = startApp();
        BasketModel.getInstance().addProduct(product(104, 1041, 1));
        BasketModel.getInstance().addProduct(product(105, 1051, 3));
        ActivityBasket_ basket = openBasket(main);

        // Kept from before the taps, to check the same view stays shown while the timer restarts.
        View counter = openCounter(basket, 0).findViewById(R.id.countLayoutIngridients);
        row(basket, 0).findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(basket, 0).findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each tap restarts the hide delay, so 4 s after the first tap the counter still shows.
        assertEquals(View.VISIBLE, counter.getVisibility()); // 2 s after the last tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Now 4 s after the last tap, past the 3 s delay.
        assertEquals(View.GONE, row(basket, 0).findViewById(R.id.countLayoutIngridients).getVisibility());
        assertEquals("3 × 150", text(row(basket, 0), R.id.pizzaPrice));

        // Wings start at 3, the minimum, so one minus removes the whole line rather than going to
        // 2.
        openCounter(basket, 1).findViewById(R.id.minus).performClick(); // 3 wings is the minimum
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, basket.basket_list.getCount());
        // Only the fries are left: 3 × 150 = 450.
        assertEquals(450.0, BasketModel.getInstance().getTotal(), 0.001);
    }

    @Test
    public void mergeSortContinueClearAndRowToItsCard() {
        ActivityMain_ main = startApp();
        BasketModel.getInstance().addProduct(product(101, 1012, 1, 2013));
        BasketModel.getInstance().addProduct(product(104, 1041, 1));
        BasketModel.getInstance().addProduct(product(101, 1012, 2));
        ActivityBasket_ basket = openBasket(main);
        // Lines of one dish are shown together.
        assertEquals("Маргарита", text(row(basket, 1), R.id.pizzaName));
        // Without its ingredient the first line equals the other Маргарита line: one line of 3.
        row(basket, 0).findViewById(R.id.ingr_remove).performClick();
        // The 1 + 2 Маргарита units now form one line, so two rows are left.
        assertEquals(2, basket.basket_list.getCount());
        assertEquals("3 × 550", text(row(basket, 0), R.id.pizzaPrice));

        row(basket, 0).performClick();
        ActivityProductInfo_ card = next(basket, ActivityProductInfo_.class);
        assertEquals("Маргарита", text(page(card), R.id.title_pizza));
        // The card opened from a row pages through that dish only.
        assertEquals(1, card.pager.getAdapter().getCount());
        ((View) card.findViewById(R.id.card_menu).getParent()).performClick();
        assertTrue(card.isFinishing());

        assertEquals(View.VISIBLE, basket.basket_continue.getVisibility());
        basket.basket_continue.performClick();
        next(basket, ActivityDelivery_.class);

        shadowOf(basket).clickMenuItem(R.id.clear_basket);
        // Gives the clear action time to update the list, badge and menu before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, units());
        assertEquals(View.VISIBLE, basket.basket_empty.getVisibility());
        assertEquals(View.GONE, basket.basket_continue.getVisibility());
        assertFalse(shadowOf(basket).getOptionsMenu().findItem(R.id.clear_basket).isVisible());
    }

    private static ActivityBasket_ openBasket(ActivityMain_ main) {
        ((View) main.findViewById(R.id.card_menu).getParent()).performClick();
        ActivityBasket_ basket = next(main, ActivityBasket_.class);
        // Waits until every adapter item has a child view, so row() by position does not return
        // null.
        idleUntil("the basket rows", () -> basket.basket_list.getChildCount() == basket.basket_list.getCount());
        return basket;
    }

    /** The row once the list has laid out its last change. */
    private static View row(ActivityBasket_ basket, int position) {
        // Lets the list rebuild after the last tap; without it getChildAt can return a row showing
        // stale values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ViewGroup) basket.basket_list).getChildAt(position);
    }

    /** Taps the row's price, which slides away and gives way to the counter. */
    private static View openCounter(ActivityBasket_ basket, int position) {
        row(basket, position).findViewById(R.id.quantityPrice).performClick();
        // Waits out the price's slide so the counter has replaced it before its visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Fetched again because the list may have rebound its rows during the animation.
        View row = row(basket, position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.countLayoutIngridients).getVisibility());
        return row;
    }
}
