/*
 * Tests the options dialog that "into basket" opens, using ProductCardTest's helpers to reach the
 * card, its page and the dialog fragment. Each test clicks rows in the dialog and checks the price
 * text as it changes. It then adds the item and reads back the single BasketModel line: size
 * option, cooking option, ingredient ids or combo group picks. row reads a child of a plain
 * ViewGroup by index. item scrolls a RecyclerView first, so the row's view holder exists.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.ProductCardTest.dialog;
import static ru.quarorel.dpsorder.ProductCardTest.openCard;
import static ru.quarorel.dpsorder.ProductCardTest.page;
import static ru.quarorel.dpsorder.ProductCardTest.text;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;

/**
 * The product options dialog, opened by "into basket" on a product card with variants.
 * Prices: options and combos in kopecks on the server (55000 = 550 ₽), ingredients in roubles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductOptionsDialogTest extends AppTestSupport {

    @Test
    public void thePriceFollowsSizeIngredientsAndCountAndTheLineGoesIn() {
        ActivityProductInfo_ card = openCard(101);
        // Plus on the card raises its count to 2 before the dialog opens.
        page(card).findViewById(R.id.plus).performClick();
        page(card).findViewById(R.id.into_busket).performClick();
        View dialog = dialog(card).getDialog().getWindow().getDecorView();
        assertEquals("2", text(dialog, R.id.count)); // the card's count comes along
        // 550 is the first size's price in roubles (55000 kopecks on the server).
        assertEquals("550", text(dialog, R.id.pizzaPrice));

        row(dialog, R.id.sizes_layout, 2).performClick(); // 35 см, 690 ₽
        assertEquals("690", text(dialog, R.id.pizzaPrice));
        row(dialog, R.id.ingredients_list_layout, 2).performClick(); // Бекон on, 70.5 ₽
        row(dialog, R.id.ingredients_list_layout, 0).performClick(); // Моцарелла on, 60 ₽
        // (690 + 70.5 + 60) × 2 = 1641 ₽.
        assertEquals("В корзину за 1641 ₽", text(dialog, R.id.into_busket));
        row(dialog, R.id.ingredients_list_layout, 0).performClick(); // Моцарелла off
        dialog.findViewById(R.id.minus).performClick();
        dialog.findViewById(R.id.minus).performClick(); // the minimum order is 1
        // With the mozzarella off and the count at 1, the total is 690 + 70.5 = 760.5 ₽. The
        // second minus has no effect.
        assertEquals("В корзину за 760.5 ₽", text(dialog, R.id.into_busket));

        row(dialog, R.id.variants_list_layout, 1).performClick(); // Пышное тесто instead of the main one
        dialog.findViewById(R.id.into_busket).performClick();
        // Runs the dismissal, so the fragment lookup that follows finds nothing.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(card.getSupportFragmentManager().findFragmentByTag(""));
        List<BasketProductModel> lines = BasketModel.getInstance().getProducts();
        assertEquals(1, lines.size());
        assertEquals(1, lines.get(0).getCount());
        // The line keeps the picked size, the picked dough and the single ingredient still on, by
        // their ids.
        assertEquals(Integer.valueOf(1013), lines.get(0).getMenuItemOptionId());
        assertEquals(Integer.valueOf(3012), lines.get(0).getCookingOptionId());
        assertEquals(1, lines.get(0).getIngredientsIds().size());
        assertEquals(2013, lines.get(0).getIngredientsIds().get(0).getId());
        // The basket total equals the last price the button showed.
        assertEquals(760.5, BasketModel.getInstance().getTotal(), 0.001);
        assertEquals("1", text(card.getWindow().getDecorView(), R.id.card_menu));
    }

    /** A combo without its own price: the card hides price and counter, not its button; the picks make the price. */
    @Test
    public void anIncompleteComboIsRefusedAndGroupsKeepTheirLimits() {
        ActivityProductInfo_ card = openCard(108);
        // Dish 108 is a combo without its own price, so the card's price view is not shown.
        assertFalse(page(card).findViewById(R.id.pizzaPrice).isShown());
        View button = page(card).findViewById(R.id.into_busket);
        assertTrue(button.isShown());
        button.performClick();
        View dialog = dialog(card).getDialog().getWindow().getDecorView();
        // Group headers and their picks share one RecyclerView; positions 0 and 6 are headers.
        RecyclerView groups = dialog.findViewById(R.id.combo_list);
        assertEquals("Основное блюдо (выберите 1)", text(item(groups, 0), R.id.title));
        assertEquals("Соусы (от 0 до 2)", text(item(groups, 6), R.id.title));

        item(groups, 1).performClick(); // Бургер классический
        // This group takes a single pick, so the second pick replaces the first.
        item(groups, 2).performClick(); // Шаурма с курицей replaces it: one pick in this group
        // With other groups still unfilled, adding only shows a toast and the basket stays empty.
        dialog.findViewById(R.id.into_busket).performClick();
        assertEquals("Соберите комбо полностью", ShadowToast.getTextOfLatestToast());
        assertTrue(BasketModel.getInstance().getProducts().isEmpty());

        item(groups, 5).performClick(); // Морс 0,5 л
        item(groups, 7).performClick(); // Сырный
        item(groups, 9).performClick(); // Чесночный
        // The sauce group takes up to 2 picks, so a third shows the limit toast and is not taken.
        item(groups, 8).performClick(); // Барбекю: the sauce group is full
        assertEquals("Выбрано максимальное количество", ShadowToast.getTextOfLatestToast());
        // The price comes only from the picks, summed in roubles from their kopeck prices.
        assertEquals("В корзину за 365 ₽", text(dialog, R.id.into_busket));
        dialog.findViewById(R.id.into_busket).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BasketProductModel line = BasketModel.getInstance().getProducts().get(0);
        // getComboGroupModifiers maps a group id to its picked item ids. 4081 holds only the
        // replacement 5082, and 4083 holds the two sauces taken before the limit.
        assertEquals(Collections.singleton(5082), line.getComboGroupModifiers().get(4081));
        assertEquals(Collections.singleton(5084), line.getComboGroupModifiers().get(4082));
        assertEquals(new HashSet<>(Arrays.asList(5085, 5087)), line.getComboGroupModifiers().get(4083));
        assertEquals(365.0, BasketModel.getInstance().getTotal(), 0.001);
    }

    private static View row(View dialog, int list, int index) {
        // For lists filled with plain child views: index counts children in layout order, with no
        // scrolling.
        return ((ViewGroup) dialog.findViewById(list)).getChildAt(index);
    }

    /** The row at the position, scrolled to, once the list has laid out its changes. */
    private static View item(RecyclerView list, int position) {
        // A RecyclerView binds only rows near its visible area. Scrolling and then idling 100 ms
        // gives the row a view holder; findViewHolderForAdapterPosition would otherwise return
        // null and throw here.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
