/*
 * Drives the loyalty-card screen reached from the main screen's card button, then checks both the
 * app's state and the test server's account after each path. Each test starts through
 * openCardScreen, which stores the api key in Settings before the app starts, so the main screen
 * opens with that account. Registration runs as a job whose id is kept in Settings. The tests
 * check that the id is cleared once the server gives a final answer, and that an id left from an
 * earlier visit makes the screen report the job and close.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.utils.Settings;

/** Loyalty card registration from the main screen's card entry. */
@RunWith(RobolectricTestRunner.class)
public class CardRegistrationTest extends AppTestSupport {

    /** The card entry of the main screen, signed in with the api key or, for null, anonymously. */
    private static ActivityNoCard_ openCardScreen(String apiKey) {
        // The key must be set before startApp, so the main screen and the card screen both read
        // this account on their first load.
        Settings.setApiKey(apiKey);
        ActivityMain_ main = startApp();
        main.findViewById(R.id.card_button).performClick();
        return next(main, ActivityNoCard_.class);
    }

    @Test
    public void registrationPollsSucceedsAndLandsOnTheCardScreen() {
        ActivityNoCard_ noCard = openCardScreen("demo-nocard-key");
        // The holder's name from the server's account for this key is shown on two lines before
        // registration starts.
        assertTrue(screenText(noCard.getWindow().getDecorView()).contains("Анна\nСмирнова"));

        noCard.findViewById(R.id.next_button).performClick();
        // The first answer reports the card as still being issued, so the screen keeps polling
        // until the success dialog follows.
        awaitDialog("Ваша карта ещё оформляется");
        Dialog registered = awaitDialog("Ваша карта успешно зарегистрирована");
        // A final answer removes the stored job id, so a later visit does not resume this
        // registration.
        assertNull(Settings.getJobIdRegistration());
        press(registered, AlertDialog.BUTTON_NEUTRAL);

        ActivityMyCard_ card = next(noCard, ActivityMyCard_.class);
        assertTrue(noCard.isFinishing());
        // The number the server gave the account must match both the one saved locally and the one
        // shown on the card screen.
        String number = server.account("demo-nocard-key").get("card_number").getAsString();
        assertEquals(number, Settings.getAccount().card_number);
        assertTrue(screenText(card.getWindow().getDecorView()).contains(number));
    }

    @Test
    public void aRefusedRegistrationShowsItsReasonAndEndsTheJob() {
        ActivityNoCard_ noCard = openCardScreen("demo-usedphone-key");
        noCard.findViewById(R.id.next_button).performClick();
        awaitDialog("Этот телефон уже используется");
        // A refusal is also a final answer: the job id goes, but the screen stays open for another
        // try and the account keeps a null card number.
        assertNull(Settings.getJobIdRegistration());
        assertFalse(noCard.isFinishing());
        assertTrue(server.account("demo-usedphone-key").get("card_number").isJsonNull());
    }

    /** ActivityBonusCard registers through ActivityNoCard's flow; its RESULT_OK closes ActivityNoCard. */
    @Test
    public void theBonusCardScreenRegistersAndClosesTheNoCardScreen() {
        // A new account; "next" stores the request model with the names it has.
        ActivityNoCard_ noCard = openCardScreen(null);
        // The test stores the request itself, so the bonus card screen has a name and a phone to
        // send.
        Settings.updateRegisterCardRequestModel(new RegisterCardRequestModel("Пётр", "9035550101", ""));

        // Settings that ask for the bonus card field send "next" to ActivityBonusCard.
        noCard.onNeedChoiceActivity(new Gson().fromJson("{\"IS_BONUS_CARD_FIELD\":true}", AppSettings.class));
        // Because the settings ask for the bonus card field, the screen starts ActivityBonusCard
        // instead of registering by itself.
        ActivityBonusCard_ bonusCard = next(noCard, ActivityBonusCard_.class);
        bonusCard.findViewById(R.id.register_card).performClick();
        press(awaitDialog("Ваша карта успешно зарегистрирована"), AlertDialog.BUTTON_NEUTRAL);

        next(bonusCard, ActivityMyCard_.class);
        assertEquals(Activity.RESULT_OK, shadowOf(bonusCard).getResultCode());
        // Passing the RESULT_OK back to the card screen is what makes that screen finish.
        returnResult(bonusCard, noCard);
        assertTrue(noCard.isFinishing());
        // The anonymous start has an api key by this point, and the server's account under that
        // key holds a card number.
        assertFalse(server.account(Settings.getApiKey()).get("card_number").isJsonNull());
    }

    @Test
    public void cardInfoItemAndASavedJobOnOpening() {
        ActivityNoCard_ noCard = openCardScreen("demo-usedphone-key");
        assertTrue(noCard.menuCardInfo.isVisible());
        // The info item opens the programme description taken from the app settings.
        shadowOf(noCard).clickMenuItem(R.id.card_info);
        ActivityBonusCardInfo_ info = next(noCard, ActivityBonusCardInfo_.class);
        assertTrue(screenText(info.getWindow().getDecorView()).contains("Получайте 5% бонусами"));

        // Cached settings without the programme text: the item hides itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("requests", Context.MODE_PRIVATE).edit().putString("app_settings", "{}").commit();
        // Rebuilding the menu re-reads the cached settings, and idling the main looper lets that
        // rebuild run before the check.
        noCard.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noCard.menuCardInfo.isVisible());

        // A job saved by an earlier visit: the screen says it is still running and closes.
        Settings.setJobIdRegistration("job-earlier");
        // A fresh screen started over the saved job shows the still-running message at once, and
        // its positive button closes the screen.
        ActivityNoCard_ again = Robolectric.buildActivity(ActivityNoCard_.class).setup().get();
        press(awaitDialog("Ваша карта ещё оформляется"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }
}
