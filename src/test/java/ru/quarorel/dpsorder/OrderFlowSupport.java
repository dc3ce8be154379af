/*
 * Drives the ordering screens through their real click handlers, so that a subclass can reach a
 * given step with one call. openDeliveryForm fills the shared BasketModel singleton and leaves the
 * basket for the delivery form. addAddress, openCheckout, choosePayment and placeOrder each take
 * the activity the previous step returned, so they are called in that order. waitOutDoubleTapGuard
 * and serverGone change state that later steps in the same test see: the main looper's clock, the
 * "dpsorder.host" system property and the shadow network.
 */
package ru.quarorel.dpsorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;

/** The order path as a user walks it: basket, delivery form, address screen, checkout. */
public abstract class OrderFlowSupport extends AppTestSupport {

    /**
     * Restores Joda's system clock after each test, because a test may fix it with
     * setCurrentMillisFixed and a fixed time would otherwise carry into the following tests.
     */
    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Starts the app, puts the lines (dish id, count, ...) in the basket as the product card does, and continues. */
    static ActivityDelivery_ openDeliveryForm(int... lines) {
        ActivityMain_ main = startApp();
        // Waits until the main screen's menu list has rows, so the app's data has loaded before
        // the basket is filled.
        idleUntil("the menu", () -> main.menu_list.getCount() > 0);
        // lines holds pairs: the even index is a dish id and the odd one its count. For example,
        // (104, 2, 105, 3) adds two lines. An odd-length array throws
        // ArrayIndexOutOfBoundsException on its last id.
        for (int i = 0; i < lines.length; i += 2) {
            BasketProductModel line = new BasketProductModel(lines[i]);
            line.setCount(lines[i + 1]);
            BasketModel.getInstance().addProduct(line);
        }
        // The basket screen is built only after the lines are in BasketModel, so it starts from
        // them.
        ActivityBasket_ basket = Robolectric.buildActivity(ActivityBasket_.class).setup().get();
        basket.basket_continue.performClick();
        return next(basket, ActivityDelivery_.class);
    }

    static ActivityAdressee_ openAddressScreen(ActivityDelivery_ delivery) {
        delivery.findViewById(R.id.new_address).performClick();
        return next(delivery, ActivityAdressee_.class);
    }

    static void addAddress(ActivityDelivery_ delivery, String street, String house) {
        ActivityAdressee_ address = openAddressScreen(delivery);
        address.enter_street.setText(street);
        address.enter_house_name.setText(house);
        address.findViewById(R.id.save_address).performClick();
        // Waits for the address screen to finish itself after saving, then hands its result back
        // to the delivery form with returnResult.
        idleUntil("the address saved", address::isFinishing);
        returnResult(address, delivery);
    }

    static ActivityCheck_ openCheckout(ActivityDelivery_ delivery) {
        // The form gets a name and a phone before continue is pressed.
        delivery.name_edit.setText("Пётр");
        delivery.phone_edit.setText("+79161112233");
        delivery.findViewById(R.id.continue_button).performClick();
        ActivityCheck_ check = next(delivery, ActivityCheck_.class);
        // Runs the main looper's posted work so the checkout screen has settled before it is
        // returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return check;
    }

    static void choosePayment(ActivityCheck_ check, String label) {
        check.pay_btn.performClick();
        // The chooser counts as open only when the latest dialog is an AlertDialog that has a list
        // view.
        idleUntil("the payment chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Rows are matched by exact toString text against label. The first match is clicked and
        // the method returns; with no match the test fails with an AssertionError naming the
        // label.
        for (int i = 0; i < methods.getCount(); i++) {
            if (methods.getItemAtPosition(i).toString().equals(label)) {
                shadowOf(methods).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no payment method " + label);
    }

    /** "Оформить заказ", then the operator question answered. */
    static void placeOrder(ActivityCheck_ check, boolean callBack, boolean doNotAsk) {
        check.findViewById(R.id.next).performClick();
        // The operator question is taken to be the latest dialog shown after the click, and it is
        // cast to AlertDialog to reach its buttons.
        Dialog question = ShadowDialog.getLatestDialog();
        // With doNotAsk, the dialog's check view is ticked before the question is answered.
        if (doNotAsk) {
            question.findViewById(R.id.check).performClick();
        }
        ((AlertDialog) question).getButton(callBack ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The order button ignores taps within 3 s of the last one. */
    static void waitOutDoubleTapGuard() throws InterruptedException {
        // Moves both the wall clock (by sleeping) and the main looper's clock on by 3100 ms, which
        // is 100 ms past the 3 s guard.
        Thread.sleep(3100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
    }

    /** The order server stops answering, and the device has no network (so no reachability probe leaves the machine). */
    static void serverGone() {
        // Points the host property at port 1 on the loopback address, where the order server's
        // requests get no answer. The property stays set for the rest of the test.
        System.setProperty("dpsorder.host", "http://127.0.0.1:1");
        // Clears the shadow ConnectivityManager's active network, so the app sees no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }
}
