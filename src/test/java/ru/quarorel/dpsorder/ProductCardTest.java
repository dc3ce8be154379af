/*
 * Tests the product card pager, ActivityProductInfo_, opened with only a dish id extra. openCard,
 * page, dialog, text and units are static so that ProductOptionsDialogTest can reuse them. page
 * pumps the main looper until the current fragment has a view, so every read after a click that
 * may swap the page goes through it again. Basket results are read from the BasketModel singleton,
 * with units summing the counts of its lines.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.server.RequestManager;

/**
 * The product card pager, opened with the extras the main screen sends once the menu is
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductCardTest extends AppTestSupport {

    @Test
    public void addingAPlainItemFromItsCardRaisesTheBasketByTheChosenCount() {
        ActivityProductInfo_ card = openCard(104);
        // The action bar shows the dish's category, not the dish.
        assertEquals("Закуски", card.getSupportActionBar().getTitle().toString());
        View fries = page(card);
        assertEquals("Картофель фри", text(fries, R.id.title_pizza));
        assertEquals("150 г / 310 ккал", text(fries, R.id.pizzaSize));
        // Two taps of plus take the count from 1 to 3, so the button reads 3 × 150 = 450 ₽.
        fries.findViewById(R.id.plus).performClick();
        fries.findViewById(R.id.plus).performClick();
        assertEquals("В корзину за 450 ₽", text(fries, R.id.into_busket));

        fries.findViewById(R.id.into_busket).performClick();
        // All three units go into the basket at once.
        assertEquals(3, units());
        // The card_menu badge in the activity's window shows the basket's unit total.
        assertEquals("3", text(card.getWindow().getDecorView(), R.id.card_menu));
        // After adding, the card's counter goes back to 1.
        assertEquals("1", text(fries, R.id.count));
    }

    @Test
    public void theMinimumCountsWhatTheBasketAlreadyHolds() {
        View wing = page(openCard(105)); // sold from 3
        // The counter starts at the dish's minimum of 3, not at 1.
        assertEquals("3", text(wing, R.id.count));
        wing.findViewById(R.id.into_busket).performClick();
        assertEquals(3, units());
        // The basket now covers the minimum: the count is back to 1 and minus stops there.
        assertEquals("1", text(wing, R.id.count));
        // Minus at 1 leaves the count at 1.
        wing.findViewById(R.id.minus).performClick();
        assertEquals("1", text(wing, R.id.count));
        // Plus makes the count 2, and adding it grows the existing line instead of creating a
        // second one: 3 + 2 = 5 units in one line.
        wing.findViewById(R.id.plus).performClick();
        wing.findViewById(R.id.into_busket).performClick();
        assertEquals(1, BasketModel.getInstance().getProducts().size());
        assertEquals(5, units());
    }

    @Test
    public void arrowsTryAlsoJumpsAndBackReturns() {
        ActivityProductInfo_ card = openCard(101);
        assertEquals("Классические", card.getSupportActionBar().getTitle().toString());
        View page = page(card);
        ViewPager images = page.findViewById(R.id.top_pager);
        ViewPager tryAlso = page.findViewById(R.id.pager);
        assertEquals(3, images.getAdapter().getCount());
        // Three suggestions at two per page need ceil(3 / 2) = 2 pages.
        assertEquals(2, tryAlso.getAdapter().getCount()); // three suggestions, two a page

        // The right image arrow moves to image 1 and shows the left arrow, which is invisible on
        // image 0.
        page.findViewById(R.id.top_image_right).performClick();
        assertEquals(1, images.getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.top_image_left).getVisibility());
        page.findViewById(R.id.top_image_left).performClick();
        assertEquals(0, images.getCurrentItem());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.top_image_left).getVisibility());
        assertEquals(0, tryAlso.getCurrentItem()); // the image arrows leave the suggestions alone

        // On the suggestion pager, the right button hides on the last page (index 1 of 2).
        page.findViewById(R.id.right_btn).performClick();
        assertEquals(1, tryAlso.getCurrentItem());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.right_btn).getVisibility());
        page.findViewById(R.id.left_btn).performClick();
        assertEquals(0, tryAlso.getCurrentItem());

        // Takes the view of the first suggestion page, whose first slot holds the fries.
        View suggestions = ((FragmentStatePagerAdapter) tryAlso.getAdapter()).getItem(0).getView();
        assertEquals("Картофель фри", text(suggestions, R.id.try_also_name1));
        // Tapping a suggestion swaps the shown product and the action bar title to that dish and
        // its category.
        suggestions.findViewById(R.id.try_also_first).performClick();
        assertEquals("Картофель фри", text(page(card), R.id.title_pizza));
        assertEquals("Закуски", card.getSupportActionBar().getTitle().toString());

        // The first back returns to the previous product without finishing; the second back
        // finishes the card.
        card.onBackPressed();
        assertEquals("Маргарита", text(page(card), R.id.title_pizza));
        assertEquals("Классические", card.getSupportActionBar().getTitle().toString());
        assertFalse(card.isFinishing());
        card.onBackPressed();
        assertTrue(card.isFinishing());
    }

    /** Loads the menu as the start does and opens the pages with the extras the main screen sends. */
    static ActivityProductInfo_ openCard(int id) {
        // The card is opened only while RequestManager already holds a menu; otherwise the test
        // fails here.
        assertNotNull(RequestManager.getInstance().getMenu());
        Intent intent = ActivityProductInfo_.intent(RuntimeEnvironment.getApplication()).id(id).get();
        ActivityProductInfo_ card = Robolectric.buildActivity(ActivityProductInfo_.class, intent).setup().get();
        // Waits for the first page, so the caller gets a card with a product shown.
        page(card);
        return card;
    }

    /** The current page, once shown. */
    static View page(ActivityProductInfo_ card) {
        // Advances the looper 500 ms first, so delayed page changes such as a suggestion jump have
        // run before the current fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idleUntil("the product page", () -> card.getCurrentFragmentProductInfo() != null
                && card.getCurrentFragmentProductInfo().getView() != null);
        return card.getCurrentFragmentProductInfo().getView();
    }

    static DialogFragment dialog(ActivityProductInfo_ card) {
        // The options dialog fragment is looked up by the empty tag, and it counts as open only
        // once its Dialog exists.
        idleUntil("the dialog", () -> card.getSupportFragmentManager().findFragmentByTag("") != null
                && ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("")).getDialog() != null);
        return (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("");
    }

    static String text(View root, int id) {
        // The id must name a TextView under root; a missing id throws NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int units() {
        // Sums the counts over all basket lines: a line of 3 and a line of 2 give 5, and an empty
        // basket gives 0.
        int units = 0;
        for (BasketProductModel line : BasketModel.getInstance().getProducts()) {
            units += line.getCount();
        }
        return units;
    }
}
