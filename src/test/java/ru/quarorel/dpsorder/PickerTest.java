/*
 * Checks the two pickers the splash can open: the brand list, in both designs, and the cuisine
 * list. Each test builds its picker with fromSplash(true) and a "promo_action" string extra. It
 * then clicks a row and reads back the Intent the picker starts: the splash with "brandChange" set
 * and the promotion as the int extra "action". The brand test first points "dpsorder.host" at a
 * closed port to force the error dialog, then back at the test server for the retry. The cuisine
 * test then follows the splash into the main screens for two cuisines.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.quarorel.dpsorder.utils.Settings;

/** The brand and cuisine pickers, started directly as their builds' splash starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickerTest extends AppTestSupport {

    @Test
    public void brandPickerListsTheServersBrandsAndAPickRestartsTheSplash() {
        // The first load gets no answer: the retry of the error dialog loads the list.
        System.setProperty("dpsorder.host", "http://127.0.0.1:1");
        Intent launch = ActivityBrandOldDesign_.intent(RuntimeEnvironment.getApplication()).fromSplash(true).get()
                .putExtra("promo_action", "5");
        // With the host unreachable, the first load ends in the no-connection dialog that
        // awaitDialog waits for.
        ActivityBrandOldDesign_ picker = Robolectric.buildActivity(ActivityBrandOldDesign_.class, launch).setup().get();
        Dialog error = awaitDialog("Нет подключения к интернету");
        // The host is put back on the test server before retry is pressed, so the retry's load
        // succeeds.
        System.setProperty("dpsorder.host", server.baseUrl());
        // On this error dialog the negative button is the retry.
        press(error, AlertDialog.BUTTON_NEGATIVE);
        idleUntil("the brands", () -> picker.brand_list.getCount() == 2);
        // Runs the pending layout, so the rows have heights for the check that follows.
        shadowOf(Looper.getMainLooper()).idle();
        // Each row takes half the list's height by integer division: a list 601 px tall gives rows
        // of 300 px.
        assertEquals("two rows share the list's height", picker.brand_list.getHeight() / 2, picker.brand_list.getChildAt(0).getHeight());
        assertEquals("1,2 км\nДоставка\n", screenText(picker.brand_list.getChildAt(0)));
        assertEquals("", screenText(picker.brand_list.getChildAt(1)));

        // Clicks the second brand, at position 1 with id 1.
        picker.brand_list.performItemClick(picker.brand_list.getChildAt(1), 1, 1);
        Intent splash = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("brandChange", false));
        // The string extra "5" arrives as the int 5 under "action", and "promo_action" itself is
        // not carried over.
        assertEquals(5, splash.getIntExtra("action", -1));
        assertFalse(splash.hasExtra("promo_action"));
        // The picked brand is also stored in Settings before the picker finishes.
        assertEquals("Гренка Бургер", Settings.getBrand().name);
        assertTrue(picker.isFinishing());

        // The new design loads the same two brands from the restored host.
        ActivityBrand_ newDesign = Robolectric.buildActivity(ActivityBrand_.class).setup().get();
        idleUntil("the brands", () -> newDesign.brand_list.getCount() == 2);
    }

    /** A pick restarts the splash with the cuisine and the pushed promotion; the main screen lists that cuisine's categories. */
    @Test
    public void cuisinePickerListsTheStoredCuisinesAndAPickOpensTheMainScreen() {
        // startApp loads the app's data first; the cuisine picker lists the cuisines that are
        // already stored.
        startApp();
        ActivityCuisine_ picker = Robolectric.buildActivity(ActivityCuisine_.class,
                ActivityCuisine_.intent(RuntimeEnvironment.getApplication()).fromSplash(true).get()
                        .putExtra("promo_action", "805")).setup().get();
        assertEquals("Доставка\nПиццерия\n#пицца #закуски\n", screenText(picker.cuisine_list.getChildAt(0)));
        assertEquals("Бургерная\n#бургеры #комбо\n", screenText(picker.cuisine_list.getChildAt(1)));

        // Clicks the second cuisine with row id 2, which comes back as selectedCuisineId 2 in the
        // splash intent.
        picker.cuisine_list.performItemClick(picker.cuisine_list.getChildAt(1), 1, 2);
        Intent splash = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("brandChange", false));
        assertEquals(805, splash.getIntExtra("action", -1));
        assertEquals(2, splash.getIntExtra("selectedCuisineId", -1));
        assertTrue(picker.isFinishing());

        // follow carries the splash, started with the picker's intent, on to the main screen it
        // opens.
        ActivityMain_ main = follow(Robolectric.buildActivity(SplashActivity_.class, splash).setup().get());
        idleUntil("the burger cuisine's categories", () -> screenText(main.menu_list).equals("Закуски и напитки\nКомбо\n"));
        // A main screen started with cuisine 1 lists only that cuisine's category, so the list
        // depends on the id it is given.
        ActivityMain_ pizzeria = Robolectric.buildActivity(ActivityMain_.class,
                ActivityMain_.intent(RuntimeEnvironment.getApplication()).selectedCuisineId(1).get()).setup().get();
        idleUntil("the pizza cuisine's categories", () -> screenText(pizzeria.menu_list).equals("Пицца\n"));
    }
}
