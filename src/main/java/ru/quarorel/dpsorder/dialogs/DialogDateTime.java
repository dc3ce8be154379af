/*
 * Runs a two-step delivery date and time picker: the date step shows first, then OK or any date
 * change moves to the time step. OK on the time step builds a Joda DateTime and hands it to the
 * host ActivityDelivery_ through onTimeChoose, but only if it is far enough ahead. The "as soon"
 * button instead sends null and closes. currentState is shared by the click handlers, the date
 * listener and the back-press override, and each of them toggles the same two layouts and buttons.
 */
package ru.quarorel.dpsorder.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.ActivityDelivery_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressWarnings("unused")
@EFragment(R.layout.dialog_date_time)
public class DialogDateTime extends BaseDPSOrderDialog {

    @ViewById
    DatePicker datePicker;
    @ViewById
    TimePicker timePicker;
    @ViewById
    View ok, as_soon;
    @ViewById
    TextView dateHeader, timeHeader;
    @ViewById
    View date_la, time_la;

    /**
     * Which step is on screen. initViews sets it to DATE, OK or a date change moves it to TIME,
     * and back press moves it back to DATE.
     */
    STATE currentState;

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DIALOG_DELIVERY_DATE);
        // The date check runs second, so DATE wins if both layouts happen to be visible.
        if (time_la.getVisibility() == View.VISIBLE) {
            currentState = STATE.TIME;
        }
        if (date_la.getVisibility() == View.VISIBLE) {
            currentState = STATE.DATE;
        }
    }

    /**
     * The host must be an ActivityDelivery_; the casts below throw ClassCastException otherwise.
     */
    @Click(R.id.ok)
    void onOkClick() {
        switch (currentState) {
            case DATE:
                currentState = STATE.TIME;
                date_la.setVisibility(View.GONE);
                time_la.setVisibility(View.VISIBLE);
                ok.setVisibility(View.VISIBLE);
                as_soon.setVisibility(View.GONE);
                ((ActivityDelivery_) getActivity()).trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.DELIVERY_TIME_CHOSE);
                break;
            case TIME:
                // Starts from the current instant, so seconds and milliseconds come from now.
                // DatePicker months are 0-based while Joda months are 1-based, so picker month 2
                // becomes Joda month 3 (March).
                DateTime dateTime = new DateTime()
                        .withYear(datePicker.getYear())
                        .withMonthOfYear(datePicker.getMonth() + 1)
                        .withDayOfMonth(datePicker.getDayOfMonth());

                // getHour and getMinute exist only from API 23 (M), so older devices use the
                // deprecated getters.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    dateTime = dateTime
                            .withMinuteOfHour(timePicker.getCurrentMinute())
                            .withHourOfDay(timePicker.getCurrentHour());
                } else {
                    dateTime = dateTime
                            .withMinuteOfHour(timePicker.getMinute())
                            .withHourOfDay(timePicker.getHour());
                }

                // A time earlier than the present is rejected outright.
                if (dateTime.isBeforeNow()) {
                    Utils.dateError(getActivity());
                } else {
                    // A time earlier than now plus Settings.getDeliveryTimeStart() minutes is
                    // rejected next. For example, if that returns 60 at 12:00, then 12:30 is too
                    // early and 13:05 is accepted and closes the dialog.
                    if (dateTime.isBefore(new DateTime().plusMinutes(Settings.getDeliveryTimeStart()))) {
                        //показываем ошибку что слишком рано
                        Utils.tooEarlyDelivery(getActivity());
                    } else {
                        ((ActivityDelivery_) getActivity()).onTimeChoose(dateTime);
                        dismiss();
                    }
                }
                break;
        }
    }

    /**
     * Passes null in place of a chosen time and closes the dialog without showing the time step.
     */
    @Click(R.id.as_soon)
    void onSoonClick() {
        ((ActivityDelivery_) getActivity()).onTimeChoose(null);
        ((ActivityDelivery_) getActivity()).trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.DELIVERY_TIME_CHOSE);
        dismiss();
    }

    @AfterViews
    void initViews() {
        // On API 21 only, OK is forced visible from the start of the date step.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            ok.setVisibility(View.VISIBLE);
        }

        currentState = STATE.DATE;

        // The picker starts at today, with the month converted back to 0-based. Picking a date
        // jumps straight to the time step, like OK but without the analytics event.
        datePicker.init(DateTime.now().getYear(), DateTime.now().getMonthOfYear() - 1, DateTime.now().getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                currentState = STATE.TIME;
                date_la.setVisibility(View.GONE);
                time_la.setVisibility(View.VISIBLE);
                ok.setVisibility(View.VISIBLE);
                as_soon.setVisibility(View.GONE);

            }
        });

        Calendar min = Calendar.getInstance();
        // Calendar.set leaves the millisecond field from getInstance untouched, so the next line
        // truncates it to get exact local midnight today.
        min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH),0,0,0);

        long minTime = (min.getTimeInMillis() / 1000) * 1000;
        datePicker.setMinDate(minTime);

        Calendar max = Calendar.getInstance();
        // Adds one month and one day, with Calendar rolling over as needed. On 15 March this gives
        // 16 April 00:00:00, and subtracting 1 ms makes the last selectable moment 15 April
        // 23:59:59.999.
        max.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH) + 1, max.get(Calendar.DAY_OF_MONTH) + 1,0,0,0);

        long maxTime = ((max.getTimeInMillis() / 1000) * 1000) - 1;
        datePicker.setMaxDate(maxTime);

        timePicker.setIs24HourView(true);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press steps from the time layout back to the date layout and restores its buttons.
        // Only on the date step does it dismiss.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                switch (currentState) {
                    case TIME:
                        date_la.setVisibility(View.VISIBLE);
                        time_la.setVisibility(View.GONE);
                        ok.setVisibility(View.GONE);
                        as_soon.setVisibility(View.VISIBLE);
                        currentState = STATE.DATE;
                        break;
                    case DATE:
                        dismiss();
                        break;
                }
            }
        };
    }


    /**
     * The two steps of the picker.
     */
    private enum STATE {
        DATE, TIME

    }

}
