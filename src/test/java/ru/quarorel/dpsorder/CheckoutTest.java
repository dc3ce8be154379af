package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Settings;

/** Issue 14: the checkout and sending the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest extends OrderFlowSupport {

    @Test
    public void cashDeliveryOrderReachesTheServerAndTheHistory() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1, 104, 2);
        addAddress(delivery, "Арбат", "7");
        delivery.onTimeChoose(DateTime.now().plusDays(1));
        ActivityCheck_ check = openCheckout(delivery);
        String screen = screenText(check.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Маргарита\n(Тонкое тесто)\n1 × 550\n") && screen.contains("Картофель фри\n2 × 150\n"));
        assertTrue(screen, screen.contains("Доставка\n150\nСумма заказа\n1000\n"));

        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, false);
        idleUntil("the order-sent dialog", () -> dialogText().startsWith("Спасибо! Заказ принят"));
        List<JsonObject> orders = server.orders(Settings.getApiKey());
        assertEquals(1, orders.size());
        JsonObject sent = orders.get(0).getAsJsonObject("request");
        JsonArray lines = sent.getAsJsonArray("basket");
        assertEquals(2, lines.size());
        assertEquals(1012, lines.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(1041, lines.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, lines.get(1).getAsJsonObject().get("count").getAsInt());
        assertEquals("CASH", sent.get("payment_type").getAsString());
        assertEquals("Арбат", sent.get("street").getAsString());
        assertEquals("7", sent.get("house_number").getAsString());
        assertEquals("9161112233", sent.get("phone").getAsString());
        assertEquals(85000, orders.get(0).get("total_kop").getAsInt());

        pressOk();
        assertTrue(check.isFinishing());
        assertTrue(BasketModel.getInstance().getProducts().isEmpty());
        idleUntil("the order in the history", () -> !RealmManager.getInstance().getHistory().isEmpty());
        assertEquals(orders.get(0).get("id").getAsInt(), RealmManager.getInstance().getHistory().get(0).getId());
    }

    @Test
    public void refusedOrderShowsItsReason() {
        ActivityDelivery_ delivery = openDeliveryForm(107, 1, 103, 1); // the cake is pickup only
        addAddress(delivery, "Арбат", "7");
        delivery.onTimeChoose(DateTime.now().plusDays(1));
        ActivityCheck_ check = openCheckout(delivery);
        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, false);
        idleUntil("the refusal", () -> dialogText().equals("В корзине есть блюда, которые доступны только при самовывозе."));
        assertTrue(server.orders(Settings.getApiKey()).isEmpty());
        assertEquals(2, BasketModel.getInstance().getProducts().size());
    }

    @Test
    public void bonusesAreCappedByTheServerAndPaidWithThePickupDiscount() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1, 104, 2);
        Settings.setApiKey("demo-card-key"); // a card with 500.00
        delivery.pickup_radio.setChecked(true);
        delivery.onTimeChoose(DateTime.now().plusDays(1));
        ActivityCheck_ check = openCheckout(delivery);
        // 850 less 10% for pickup is 765; the server allows 30% of it.
        idleUntil("the bonus field", () -> check.bonus_payment_title.getText().toString().contains("229.5"));
        choosePayment(check, "Наличными курьеру");
        check.bonus_payment_body.setText("1000");
        assertEquals("229.5", check.bonus_payment_body.getText().toString());
        assertEquals("229.5", check.bonus_discount.getText().toString());
        assertEquals("535.5", check.bonus_assume.getText().toString());

        placeOrder(check, false, false);
        idleUntil("the order-sent dialog", () -> dialogText().startsWith("Спасибо"));
        JsonObject order = server.orders("demo-card-key").get(0);
        assertEquals(22950, order.get("points").getAsInt());
        assertEquals(8500, order.get("discount_kop").getAsInt());
        assertEquals(50000 - 22950, server.account("demo-card-key").get("balance").getAsInt());
    }

    @Test
    public void googlePayAnswersUnpaidAndCardPaymentCountsOnItsResult() throws Exception {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1);
        delivery.pickup_radio.setChecked(true);
        delivery.onTimeChoose(DateTime.now().plusDays(1));
        ActivityCheck_ check = openCheckout(delivery);
        assertEquals("Google Pay", check.pay_btn.getText().toString()); // the restaurant takes it
        placeOrder(check, true, true);
        idleUntil("the payment sheet closed", () -> dialogText().isEmpty());
        assertTrue(server.orders(Settings.getApiKey()).isEmpty());

        check.onOptionsItemSelected(new RoboMenuItem(R.id.delivery));
        Intent page = shadowOf(check).getNextStartedActivity();
        assertEquals(ActivityWebView_.class.getName(), page.getComponent().getClassName());
        assertEquals("Условия доставки", page.getStringExtra("name"));

        waitOutDoubleTapGuard();
        choosePayment(check, "Картой онлайн");
        check.findViewById(R.id.next).performClick(); // not asked again
        ActivityCardPayment_ payment = next(check, ActivityCardPayment_.class);
        WebView page2 = payment.findViewById(R.id.payment_web_view);
        shadowOf(page2).getWebViewClient().shouldOverrideUrlLoading(page2,
                server.baseUrl() + "/payment/finish?orderId=" + payment.paymentOrderId + "&result=success");
        returnResult(payment, check);
        idleUntil("the order-sent dialog", () -> dialogText().startsWith("Спасибо"));
        JsonObject order = server.orders(Settings.getApiKey()).get(0);
        assertEquals("CARD", order.get("payment_type").getAsString());
        assertEquals(1, order.getAsJsonObject("request").get("is_call_back").getAsInt());
    }

    @Test
    public void orderWindowAndNoAnswer() throws Exception {
        DateTime late = DateTime.now().withTime(23, 0, 0, 0);
        DateTimeUtils.setCurrentMillisFixed(late.getMillis());
        ActivityDelivery_ delivery = openDeliveryForm(101, 1);
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery); // as soon as possible
        choosePayment(check, "Наличными курьеру");
        placeOrder(check, false, true);
        idleUntil("the order window", () -> dialogText().equals("Заказы принимаются с 09:30 до 22:45"));
        pressOk();

        DateTimeUtils.setCurrentMillisFixed(late.withHourOfDay(12).getMillis());
        waitOutDoubleTapGuard();
        serverGone();
        check.findViewById(R.id.next).performClick();
        idleUntil("the no-internet dialog", () -> dialogText().equals("Нет подключения к интернету. Проверьте соединение."));
        assertFalse(check.isFinishing());
    }
}
