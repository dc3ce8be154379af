/*
 * Exercises ActivityDelivery's form and the values that reach ActivityCheck: adding an address,
 * the two-step date-and-time dialog, and the checks run on continue. The dialog shows a date step
 * first and then a time step. pickDate and pickTime drive its pickers the way a user would, and
 * pickTime idles the main looper, so any refusal dialog, or the dialog's closing, has already
 * happened when it returns. timeDialogRefusesPastAndTooEarlyTimes fixes the clock at noon, so the
 * past-time and lead-time checks give known results.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The delivery form and the delivery time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeliveryFormTest extends OrderFlowSupport {

    @Test
    public void deliveryWithNewAddressAndChosenTimeReachesTheCheckout() {
        ActivityDelivery_ delivery = openDeliveryForm(101, 1, 104, 2);
        addAddress(delivery, "Арбат", "7");

        Dialog dialog = openTimeDialog(delivery);
        // Tomorrow at 13:30 passes both the past-time and the lead-time checks whatever the real
        // clock shows.
        DateTime tomorrow = DateTime.now().plusDays(1);
        pickDate(dialog, tomorrow);
        pickTime(dialog, 13, 30);
        // The form button and the checkout both show the time as dd.MM.yyyy HH:mm.
        String time = tomorrow.toString("dd.MM.yyyy") + " 13:30";
        assertEquals(time, delivery.time_button.getText().toString());

        ActivityCheck_ check = openCheckout(delivery);
        // The address line starts with the city, then the street and the house number added above.
        assertTrue(check.to_adressee.getText().toString().startsWith("Москва, Арбат, дом 7"));
        assertEquals(time, check.to_time.getText().toString());
        assertEquals("Доставка", check.type_delivery.getText().toString());
    }

    @Test
    public void timeDialogRefusesPastAndTooEarlyTimes() {
        DateTime noon = DateTime.now().withTime(12, 0, 0, 0);
        DateTimeUtils.setCurrentMillisFixed(noon.getMillis());
        ActivityDelivery_ delivery = openDeliveryForm(103, 1);
        Dialog dialog = openTimeDialog(delivery);
        View dateStep = dialog.findViewById(R.id.date_la), timeStep = dialog.findViewById(R.id.time_la);

        pickDate(dialog, noon.plusDays(1));
        assertEquals(View.VISIBLE, timeStep.getVisibility());
        // Back on the time step returns to the date step instead of closing the dialog.
        dialog.onBackPressed();
        assertEquals(View.VISIBLE, dateStep.getVisibility());
        assertEquals(View.GONE, timeStep.getVisibility());
        pickDate(dialog, noon);

        // 11:00 today is before the fixed noon, so it has already passed.
        pickTime(dialog, 11, 0);
        press(awaitDialog("уже прошло"), AlertDialog.BUTTON_POSITIVE);
        pickTime(dialog, 12, 30); // Москва needs 60 minutes
        press(awaitDialog("не раньше чем через 60 мин"), AlertDialog.BUTTON_POSITIVE);
        // A refused time leaves the dialog open and the button on its default text.
        assertTrue(dialog.isShowing());
        assertEquals("Как можно скорее", delivery.time_button.getText().toString());

        // 13:00 is exactly 60 minutes after noon; it is accepted, and the dialog closes.
        pickTime(dialog, 13, 0);
        assertFalse(dialog.isShowing());
        assertEquals(noon.toString("dd.MM.yyyy") + " 13:00", delivery.time_button.getText().toString());

        // "As soon as possible" takes the time back: the checkout gets none and hides the row.
        openTimeDialog(delivery).findViewById(R.id.as_soon).performClick();
        assertEquals("Как можно скорее", delivery.time_button.getText().toString());
        // Pickup lets the checkout open without a delivery address.
        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery);
        assertEquals(View.GONE, check.to_time_layout.getVisibility());
    }

    @Test
    public void continueChecksTheAddressOrTakesThePickupRestaurant() {
        ActivityDelivery_ delivery = openDeliveryForm(103, 1);
        // The first start picked Москва: its two restaurants alone.
        assertEquals(2, delivery.restaurant_spinner.getCount());
        delivery.name_edit.setText("Пётр");
        delivery.phone_edit.setText("9161112233");
        // Name and phone are filled, so the missing address is the only thing reported, as a
        // toast.
        delivery.findViewById(R.id.continue_button).performClick();
        assertEquals("Выберите или добавьте адрес доставки", ShadowToast.getTextOfLatestToast());

        addAddress(delivery, "Зеленоград, Центральный проспект", "5");
        delivery.findViewById(R.id.continue_button).performClick();
        // The address lies outside the delivery zone: a dialog appears and no checkout is started.
        Dialog outside = awaitDialog("вне зоны доставки");
        assertNull(shadowOf(delivery).peekNextStartedActivity());
        press(outside, AlertDialog.BUTTON_POSITIVE);

        delivery.pickup_radio.setChecked(true);
        ActivityCheck_ check = openCheckout(delivery);
        assertEquals("Самовывоз", check.type_delivery.getText().toString());
        assertEquals("Гренка на Тверской", check.to_adressee.getText().toString());
        assertEquals("", check.deliveryExtra);
    }

    /**
     * Taps the time button, idles until the dialog fragment is shown, and returns that fragment's
     * dialog.
     */
    private static Dialog openTimeDialog(ActivityDelivery_ delivery) {
        delivery.time_button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((DialogFragment) delivery.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    /** A date change moves on to the time step. */
    private static void pickDate(Dialog dialog, DateTime date) {
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    /**
     * Sets the picker's hour and minute, confirms with OK and idles, so the form's check on that
     * time has run before the caller looks.
     */
    private static void pickTime(Dialog dialog, int hour, int minute) {
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
