/*
 * Takes a basket from the delivery form through the checkout screen and checks what the order sent
 * to the test server holds, for cash, card, Google Pay and bonus payments. Before every test the
 * clock is fixed with Joda's DateTimeUtils, so the order-hour and promotion checks see a known
 * time; orderWindowAndNoAnswer then moves it itself. Orders are read back from the server per api
 * key. The shared BasketModel and the Realm history show what the app keeps once the server
 * accepts an order.
 */
package ru.quarorel.dpsorder;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Settings;

/** The checkout and sending the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest extends OrderFlowSupport {

    /**
     * Runs before each test; only the date part of the fixed time follows the real clock.
     */
    @Before
    public void noon() {
        // Inside the order hours (09:30 - 22:45), outside the 15:00 - 17:00 promotion.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
    }

    @Test
    public void cashDeliveryOrderReachesTheServerAndTheHistory() {
        // The pairs give one of 101 and two of 104, which the checkout lists as one Margarita at
        // 550 and two fries at 150.
        ActivityDelivery_ delivery = openDeliveryForm(101, 1, 104, 2);
        addAddress(delivery, "Арбат", "7");
        ActivityCheck_ check = openCheckout(delivery);
        String screen = screenText(check.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Маргарита\n(Тонкое тесто)\n1 × 550\n") && screen.contains("Картофель фри\n2 × 150\n"));
        // The goods make 550 + 2 × 150 = 850, and with 150 for delivery the order sum is 1000.
        assertTrue(screen, screen.contains("Доставка\n150\nСумма заказа\n1000\n"));

        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, false);
        Dialog sent = awaitDialog("Спасибо! Заказ принят");
        List<JsonObject> orders = server.orders(Settings.getApiKey());
        assertEquals(1, orders.size());
        JsonObject request = orders.get(0).getAsJsonObject("request");
        // The basket sent must equal the app's own JSON form of the basket, field for field.
        assertEquals(new Gson().toJsonTree(BasketModel.getInstance().getJsonOrder()), request.get("basket"));
        assertEquals("CASH", request.get("payment_type").getAsString());
        assertEquals("Арбат", request.get("street").getAsString());
        assertEquals("7", request.get("house_number").getAsString());
        assertEquals("9161112233", request.get("phone").getAsString());
        // 85000 kopecks is 850.00, the goods alone without the 150 delivery.
        assertEquals(85000, orders.get(0).get("total_kop").getAsInt());

        press(sent, AlertDialog.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
        assertTrue(BasketModel.getInstance().getProducts().isEmpty());
        // Resuming the form over the now empty basket makes it finish.
        getInstrumentation().callActivityOnResume(delivery); // the form shows again, over an empty basket
        assertTrue(delivery.isFinishing());
        // The history entry is stored after the dialog appears, so the test idles until it exists,
        // then checks that it carries the server's order id.
        idleUntil("the order in the history", () -> !RealmManager.getInstance().getHistory().isEmpty());
        assertEquals(orders.get(0).get("id").getAsInt(), RealmManager.getInstance().getHistory().get(0).getId());
    }

    @Test
    public void refusedOrderShowsItsReason() {
        ActivityDelivery_ delivery = openDeliveryForm(107, 1, 103, 1); // the cake is pickup only
        addAddress(delivery, "Арбат", "7");
        ActivityCheck_ check = openCheckout(delivery);
        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, false);
        // The server refuses the order because of the pickup-only cake, so no order is stored and
        // the basket keeps both lines.
        awaitDialog("В корзине есть блюда, которые доступны только при самовывозе.");
        assertTrue(server.orders(Settings.getApiKey()).isEmpty());
        assertEquals(2, BasketModel.getInstance().getProducts().size());
    }

    @Test
    public void bonusesAreCappedByTheServerAndPaidWithThePickupDiscount() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1, 104, 2);
        // Switching the key before the checkout opens makes the checkout load this card's balance.
        Settings.setApiKey("demo-card-key"); // a card with 500.00
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery);
        // 850 less 10% for pickup is 765; the server allows 30% of it.
        idleUntil("the bonus field", () -> check.bonus_payment_title.getText().toString().contains("229.5"));
        choosePayment(check, "Наличными курьеру");
        // The 1000 asked for is cut to the 229.5 the server allows, and 765 − 229.5 leaves 535.5
        // to pay.
        check.bonus_payment_body.setText("1000");
        assertEquals("229.5", check.bonus_payment_body.getText().toString());
        assertEquals("229.5", check.bonus_discount.getText().toString());
        assertEquals("535.5", check.bonus_assume.getText().toString());

        placeOrder(check, false, false);
        awaitDialog("Спасибо");
        JsonObject order = server.orders("demo-card-key").get(0);
        // Points and the discount are in kopecks: 22950 is the 229.5 bonus and 8500 is the 85
        // pickup discount, and the card balance of 500.00 drops by exactly the points.
        assertEquals(22950, order.get("points").getAsInt());
        assertEquals(8500, order.get("discount_kop").getAsInt());
        assertEquals(50000 - 22950, server.account("demo-card-key").get("balance").getAsInt());
    }

    /** Google Pay comes first where the restaurant takes it; its sheet closed unpaid sends nothing. */
    @Test
    public void aGooglePaySheetClosedUnpaidSendsNoOrder() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1);
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery);
        // With pickup chosen, Google Pay is the method the pay button offers first.
        assertEquals("Google Pay", check.pay_btn.getText().toString());
        placeOrder(check, false, false);
        // Once the sheet closes, only the progress dialog is left; it hides, and no order has been
        // sent.
        idleUntil("the progress hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.orders(Settings.getApiKey()).isEmpty());
    }

    @Test
    public void aCardOrderIsSentAndPaidThroughThePaymentPage() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1);
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery);
        choosePayment(check, "Картой онлайн");
        placeOrder(check, true, false);
        ActivityCardPayment_ payment = next(check, ActivityCardPayment_.class);
        WebView page = payment.findViewById(R.id.payment_web_view);
        // The payment page watches for the finish address with a success result; returnResult then
        // hands the page's result to the checkout, which sends the order.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                server.baseUrl() + "/payment/finish?orderId=" + payment.paymentOrderId + "&result=success");
        returnResult(payment, check);
        awaitDialog("Спасибо");
        JsonObject order = server.orders(Settings.getApiKey()).get(0);
        assertEquals("CARD", order.get("payment_type").getAsString());
        assertEquals(1, order.getAsJsonObject("request").get("is_call_back").getAsInt());
    }

    @Test
    public void orderWindowAndNoAnswer() throws Exception {
        DateTime late = DateTime.now().withTime(23, 0, 0, 0);
        // 23:00 is after the 22:45 close, so an as-soon-as-possible order is refused before
        // anything is sent.
        DateTimeUtils.setCurrentMillisFixed(late.getMillis());
        ActivityDelivery_ delivery = openDeliveryForm(101, 1);
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery); // as soon as possible
        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, true);
        press(awaitDialog("Заказы принимаются с 09:30 до 22:45"), AlertDialog.BUTTON_POSITIVE);

        // Moves the clock back to noon on the same day, inside the order hours.
        DateTimeUtils.setCurrentMillisFixed(late.withHourOfDay(12).getMillis());
        // Lets the double-tap guard run out, so the next tap on the button is taken.
        waitOutDoubleTapGuard();
        // With the server unreachable, the checkout shows the no-connection message and stays
        // open.
        serverGone();
        check.findViewById(R.id.next).performClick();
        awaitDialog("Нет подключения к интернету. Проверьте соединение.");
        assertFalse(check.isFinishing());
    }
}
