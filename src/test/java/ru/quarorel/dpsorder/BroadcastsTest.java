/*
 * Checks the broadcast receivers screens register over their lifecycle. Delivered broadcasts
 * change the main screen or open dialogs, a locale change prompts once on the next resumed screen,
 * an empty menu makes a resuming main screen send UNAUTHORIZED and reload, and each receiver
 * exists only between the asserted lifecycle steps. Helpers read ShadowApplication's registered
 * receivers, sent broadcasts and shown dialogs.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ru.quarorel.dpsorder.realm.RealmManager;

/** Broadcasts tied to each screen's lifecycle (receivers in LifecycleHandler). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest extends AppTestSupport {

    /**
     * Every action name below is relative to this prefix; registered() and unauthorizedSent() add
     * it.
     */
    private static final String PREFIX = "ru.quarorel.dpsorder.grenka.";
    private static final String[] ACTIONS = {"PROMOTION_INTENT", "FEEDBACK.DONE", "FEEDBACK.ORDER", "FEEDBACK.SERVICE"};
    /**
     * Matched exactly against each dialog's message, so any change to the app's wording makes
     * localeDialogs count 0.
     */
    private static final String LOCALE_QUESTION = "Язык системы изменён. Перезапустить приложение, чтобы применить изменения?";

    @Test
    public void eachBroadcastToTheRunningMainScreenShowsItsEffectAndTheLocaleDialogShowsOnce() {
        ActivityMain_ main = startApp();

        deliver(main, new Intent(PREFIX + "PROMOTION_INTENT").putExtra("promo_action", 801));
        assertEquals(View.VISIBLE, main.promotion_panel.getVisibility());
        assertEquals("Скидка 10% на самовывоз", main.promotion_name.getText().toString());

        deliver(main, new Intent(PREFIX + "FEEDBACK.DONE").putExtra("id", 50001));
        assertEquals("Оцените заказ №50001", latestDialogTitle());

        deliver(main, new Intent(PREFIX + "FEEDBACK.ORDER").putExtra("dialogType", 5));
        assertEquals("Отзыв о заказе", latestDialogTitle());

        deliver(main, new Intent(PREFIX + "FEEDBACK.SERVICE")
                .putExtra("restaurant_name", "Гренка на Арбате").putExtra("restaurant_number", 2));
        idleUntil("the service rating", () -> main.getSupportFragmentManager().findFragmentByTag("DialogFeedbackService") != null);

        // The locale change is only noted; the next resumed screen asks once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // An always-true condition gives one idle pass, enough to deliver the broadcast.
        idleUntil("the broadcast", () -> true);
        assertEquals(0L, localeDialogs());
        main.findViewById(R.id.about_button).performClick();
        ActivityAboutApp_ about = next(main, ActivityAboutApp_.class);
        // The dialog appears as AboutApp resumes, not on the main screen that received the
        // broadcast.
        assertEquals(1L, localeDialogs());
        about.findViewById(R.id.license).performClick();
        next(about, ActivityWebView_.class);
        // The next resumed screen does not ask again; the count stays 1.
        assertEquals(1L, localeDialogs());
    }

    @Test
    public void anEmptyMenuSendsUnauthorizedOnResumeAndTheMainScreenLoadsTheMenu() {
        startApp(); // the settings (delivery available) and the menu from the server
        ActivityController<ActivityMain_> controller = Robolectric.buildActivity(ActivityMain_.class).setup();
        ActivityMain_ main = controller.get();
        controller.pause();
        // Cleared after the setup's resume so only broadcasts from the next resume are looked at.
        app().clearBroadcastIntents();
        controller.resume();
        assertFalse("a full menu sends nothing", unauthorizedSent());

        controller.pause();
        // Empties the stored menu; refresh makes the screen show that empty menu before it
        // resumes.
        RealmManager.getInstance().saveMenu(new ArrayList<>());
        main.refresh();
        assertEquals(0, main.menu_list.getCount());
        controller.resume();
        assertTrue(unauthorizedSent());
        // The stub server's menu has three items, so 3 means the reload reached the list.
        idleUntil("the menu loaded again", () -> main.menu_list.getCount() == 3);
    }

    @Test
    public void feedbackReceiversLiveFromResumeToPauseThePromotionReceiverUntilDestroyNoneOnTheSplash() {
        // The splash alone registers none of the four actions.
        launch(new Bundle());
        for (String action : ACTIONS) {
            assertFalse(action, registered(action));
        }
        // setup runs through resume, when all four receivers are in place.
        ActivityController<ActivityMain_> main = Robolectric.buildActivity(ActivityMain_.class).setup();
        for (String action : ACTIONS) {
            assertTrue(action, registered(action));
        }
        main.pause();
        assertTrue(registered("PROMOTION_INTENT"));
        assertFalse(registered("FEEDBACK.DONE") || registered("FEEDBACK.ORDER") || registered("FEEDBACK.SERVICE"));
        main.stop().destroy();
        assertFalse(registered("PROMOTION_INTENT"));
    }

    private static boolean registered(String action) {
        // Checks every receiver the application holds, not only those of one screen.
        return app().getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.intentFilter.hasAction(PREFIX + action));
    }

    private static boolean unauthorizedSent() {
        return app().getBroadcastIntents().stream().anyMatch(intent -> (PREFIX + "UNAUTHORIZED").equals(intent.getAction()));
    }

    private static String latestDialogTitle() {
        // String.valueOf turns a null title into the text "null", so a missing title fails the
        // comparison.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static long localeDialogs() {
        // Counts every dialog shown since the test began, so a second locale prompt would raise
        // the count to 2.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && LOCALE_QUESTION.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}
