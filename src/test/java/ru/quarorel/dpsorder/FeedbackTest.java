/*
 * Covers the ratings and feedback that arrive as broadcasts under PREFIX: a service rating for a
 * restaurant, a rating for a finished order, and written feedback about an order picked from the
 * history. sendOrder places orders straight through RequestManager instead of the checkout
 * screens, so the history and the picker have known content. Ratings are then read back from the
 * test server per api key. find walks a view tree to reach widgets the tests locate by type or
 * text. Each test checks both the validation messages and the fields the server receives.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderBasket;
import ru.quarorel.dpsorder.utils.Settings;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Service and order ratings, order feedback and the order history. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestSupport {

    /**
     * Prefix of the broadcast actions delivered here; the tests add SERVICE, DONE or ORDER to it.
     */
    private static final String PREFIX = "ru.quarorel.dpsorder.grenka.FEEDBACK.";

    /** A pickup order paid in cash, sent as the checkout sends it: count of menu option optionId with its picks. */
    private static void sendOrder(int optionId, int count, OrderBasket.OrderModifiers... picks) {
        // One basket line holds the option id, the count, and one OrderModifiers per modifier
        // group with the ids chosen in it.
        OrderBasket line = new OrderBasket();
        line.id = optionId;
        line.count = count;
        line.groupModifiers.addAll(Arrays.asList(picks));
        Order order = new Order();
        order.payment_type = PaymentMethodsModel.METHOD.CASH;
        order.basket = Collections.singletonList(line);
        order.name = "Вера";
        order.phone = "9031112233";
        // The call returns its result, which must be a success, so the server holds the order
        // before the test goes on.
        assertTrue(RequestManager.getInstance().sendOrder(order, null).success);
    }

    /** The first view under root that is a T and passes the check. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> check) {
        // The search is depth-first, root before children and children in order, so the first
        // match in that order is returned.
        if (type.isInstance(root) && check.test(type.cast(root))) {
            return type.cast(root);
        }
        // A view that is not a ViewGroup ends the loop at once, as a leaf.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, check);
            if (found != null) {
                return found;
            }
        }
        // Reached only when no view in the whole tree matches.
        return null;
    }

    @Test
    public void serviceRatingFromAPushReachesTheServerWithBothStarsAndTheComment() {
        Settings.setApiKey("demo-card-key");
        ActivityMain_ main = startApp();
        // The restaurant number in the push becomes the rating's rest_id.
        deliver(main, new Intent(PREFIX + "SERVICE").putExtra("restaurant_name", "Гренка на Ленина").putExtra("restaurant_number", 7));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFeedbackService");
        View view = dialog.getDialog().getWindow().getDecorView();

        ((RatingBar) view.findViewById(R.id.ratingService)).setRating(4);
        view.findViewById(R.id.rate_btn).performClick();
        // With only the service rated the form refuses to send, and nothing reaches the server.
        awaitDialog("Поставьте оценку обслуживанию и кухне").dismiss();
        assertTrue(server.ratings("demo-card-key").isEmpty());

        ((RatingBar) view.findViewById(R.id.ratingKitchen)).setRating(5);
        ((EditText) view.findViewById(R.id.rate_edit_text)).setText("Быстро и вкусно");
        assertEquals("Хорошо", ((TextView) view.findViewById(R.id.rate_text_service)).getText().toString());
        assertEquals("Отлично", ((TextView) view.findViewById(R.id.rate_text_kitchen)).getText().toString());
        view.findViewById(R.id.rate_btn).performClick();
        press(awaitDialog("Отправлено"), AlertDialog.BUTTON_POSITIVE);
        // Once the rating is sent and confirmed, the dialog fragment is removed.
        assertFalse(dialog.isAdded());

        JsonObject rating = server.ratings("demo-card-key").get(0);
        assertEquals(4, rating.get("stars_service").getAsInt());
        assertEquals(5, rating.get("stars_kitchen").getAsInt());
        assertEquals("Быстро и вкусно", rating.get("text").getAsString());
        assertEquals(7, rating.get("rest_id").getAsInt());
        // The rating carries the app version, plus the name and phone of the account signed in
        // with demo-card-key.
        assertEquals("1.1.1 build 10", rating.get("app_version").getAsString());
        assertEquals("Иван", rating.get("name").getAsString());
        assertEquals("9161234567", rating.get("phone").getAsString());
    }

    /** No answer keeps the dialog open with its message; without an account the settings' contact goes. */
    @Test
    public void serviceRatingWithoutAnswerStaysOpenAndWithoutAccountSendsTheSettingsContact() {
        ActivityMain_ main = startApp();
        // With no account stored, the name and phone come from the plain settings set next.
        Settings.setAccount(null);
        Settings.setName("Вера");
        Settings.setPhone("9031112233");
        deliver(main, new Intent(PREFIX + "SERVICE").putExtra("restaurant_name", "Гренка").putExtra("restaurant_number", 1));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFeedbackService");
        View view = dialog.getDialog().getWindow().getDecorView();
        ((RatingBar) view.findViewById(R.id.ratingService)).setRating(2);
        ((RatingBar) view.findViewById(R.id.ratingKitchen)).setRating(3);

        // Pointing the host property at a local port that gives no answer makes the send fail and
        // show the no-connection message.
        System.setProperty("dpsorder.host", "http://127.0.0.1:1");
        view.findViewById(R.id.rate_btn).performClick();
        press(awaitDialog("Нет подключения к интернету"), AlertDialog.BUTTON_POSITIVE);
        // A failed send keeps the rating dialog open, so the same tap can retry.
        assertTrue(dialog.getDialog().isShowing());

        // Restoring the server's address lets the same form send.
        System.setProperty("dpsorder.host", server.baseUrl());
        view.findViewById(R.id.rate_btn).performClick();
        awaitDialog("Отправлено");
        JsonObject rating = server.ratings(Settings.getApiKey()).get(0);
        assertEquals("Вера", rating.get("name").getAsString());
        assertEquals("9031112233", rating.get("phone").getAsString());
    }

    /** The history lists the orders sent, a combo's picks in its total; a finished order's push updates its screen and asks for stars. */
    @Test
    public void historyListsTheOrdersSentAndAFinishedOrderIsRated() {
        ActivityMain_ main = startApp();
        // Two of option 1012 with no picks, then two of combo 1081 with one pick in each of three
        // groups.
        sendOrder(1012, 2);
        sendOrder(1081, 2, new OrderBasket.OrderModifiers(4081, Arrays.asList(5082)),
                new OrderBasket.OrderModifiers(4082, Arrays.asList(5084)), new OrderBasket.OrderModifiers(4083, Arrays.asList(5087)));
        main.findViewById(R.id.history_button).performClick();
        ListView history = main.findViewById(R.id.history_list);
        // The list fills only once the history has loaded, so the test waits for both orders.
        idleUntil("the history", () -> history.getCount() == 2);
        // populateItems lays out the list's rows, so their text can be read.
        shadowOf(history).populateItems();
        String text = screenText(history);
        // Newest first: the combo sent second is on top, then the two Margaritas at 2 × 550 =
        // 1100.
        assertTrue(text, text.matches("(?s).*Комбо «Обед»\n670 ₽\nОжидает подтверждения\n.*Маргарита\n1100 ₽\n.*"));

        history.performItemClick(history.getChildAt(0), 0, 0);
        ActivityHistoryDetails_ details = next(main, ActivityHistoryDetails_.class);
        // Order 1 on the server is the combo, the one opened from the top row.
        int orderId = server.orders(Settings.getApiKey()).get(1).get("id").getAsInt();
        // A DONE push for the shown order marks it finished on the details screen and asks for a
        // rating.
        deliver(details, new Intent(PREFIX + "DONE").putExtra("id", orderId));
        String screen = screenText(details.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Выполнен") && screen.contains("670"));

        Dialog rate = awaitDialog("Оцените заказ №" + orderId);
        press(rate, AlertDialog.BUTTON_POSITIVE);
        // Sending with no stars set is refused.
        awaitDialog("Поставьте оценку от 1 до 5 звёзд").dismiss();
        // The rating dialog has one bar, found by type, and its stars go to both the service and
        // the kitchen score.
        find(rate.getWindow().getDecorView(), RatingBar.class, v -> true).setRating(3);
        press(rate, AlertDialog.BUTTON_POSITIVE);
        awaitDialog("Отправлено");
        JsonObject rating = server.ratings(Settings.getApiKey()).get(0);
        assertEquals(orderId, rating.get("order_id").getAsInt());
        assertEquals(3, rating.get("stars_service").getAsInt());
        assertEquals(3, rating.get("stars_kitchen").getAsInt());
    }

    /** Order feedback needs an order, picked from the history under date headers, and a text. */
    @Test
    public void orderFeedbackIsSentForTheOrderPickedFromTheHistory() {
        ActivityMain_ main = startApp();
        // 1012 once and 1021 twice, so the picker has two orders to choose from.
        sendOrder(1012, 1);
        sendOrder(1021, 2);
        // The picker shows the stored history: the one the history tab loaded.
        main.findViewById(R.id.history_button).performClick();
        idleUntil("the history", () -> ((ListView) main.findViewById(R.id.history_list)).getCount() == 2);
        deliver(main, new Intent(PREFIX + "ORDER").putExtra("dialogType", 2));
        Dialog feedback = awaitDialog("Отзыв о заказе");
        // Sending before an order is picked is refused.
        press(feedback, AlertDialog.BUTTON_POSITIVE);
        awaitDialog("Выберите заказ, о котором хотите оставить отзыв").dismiss();

        View form = feedback.getWindow().getDecorView();
        // The order line is found by its prompt text, and tapping it opens the picker.
        find(form, TextView.class, v -> v.getText().toString().startsWith("Выберите заказ")).performClick();
        ActivityFeedbackOrderHistory_ picker = next(main, ActivityFeedbackOrderHistory_.class);
        StickyListHeadersListView list = picker.findViewById(R.id.feedback_history_list);
        assertEquals(2, list.getCount());
        // Row 1 is the older order, the first one the server received.
        View older = list.getAdapter().getView(1, null, list.getWrappedList());
        List<JsonObject> orders = server.orders(Settings.getApiKey());
        int orderId = orders.get(0).get("id").getAsInt();
        assertEquals("Заказ №" + orderId + "\nМаргарита\n550\n₽\nВыбрать\n", screenText(older));
        // Rows are grouped under date headers, and position 0 has one.
        assertNotNull(list.getAdapter().getHeaderView(0, null, list.getWrappedList()));
        older.performClick();
        // Picking an order closes the picker and puts that order's number on the form.
        assertTrue(picker.isFinishing());
        assertTrue(screenText(form).contains("Заказ №" + orderId + " от "));

        press(feedback, AlertDialog.BUTTON_POSITIVE);
        // With an order chosen but no text, the form still refuses to send.
        awaitDialog("Напишите текст отзыва").dismiss();
        find(form, EditText.class, v -> true).setText("Курьер опоздал");
        press(feedback, AlertDialog.BUTTON_POSITIVE);
        awaitDialog("Отправлено");
        JsonObject rating = server.ratings(Settings.getApiKey()).get(0);
        assertEquals(orderId, rating.get("order_id").getAsInt());
        // type matches the dialogType that the push asked for.
        assertEquals(2, rating.get("type").getAsInt());
        assertEquals("Курьер опоздал", rating.get("text").getAsString());
    }
}
