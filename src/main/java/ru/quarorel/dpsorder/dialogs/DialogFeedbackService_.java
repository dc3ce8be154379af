/*
 * Subclass that wires up the annotated DialogFeedbackService. In onCreate it reads the fragment
 * arguments; onCreateView inflates order_done_layout, and once the view exists it binds the
 * fields, attaches the click handlers and calls initViews. It overrides sendFeedBack and
 * onSendFeedBack so the first runs on a background thread and the second is posted to the UI
 * thread. Instances are made through builder(), e.g.
 * builder().restaurantName(n).restaurantNumber(k).build().
 */
package ru.quarorel.dpsorder.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;

@SuppressLint("NonConstantResourceId")
public final class DialogFeedbackService_
        extends DialogFeedbackService
        implements HasViews, OnViewChangedListener {

    public final static String RESTAURANT_NAME_ARG = "restaurant_name";
    public final static String RESTAURANT_NUMBER_ARG = "restaurant_number";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Its own notifier is installed only around init_, so the listener registration in init_
        // lands on this instance's notifier; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return (contentView_ == null ? null : ((T) (contentView_.findViewById(id))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.order_done_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference with the destroyed hierarchy; later use of these fields
        // before a new onViewChanged would throw NullPointerException.
        contentView_ = null;
        ratingService = null;
        ratingKitchen = null;
        body = null;
        cancelBtn = null;
        rateBtn = null;
        rateTextService = null;
        rateTextKitchen = null;
        rateEditText = null;
        bodyLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and runs initViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews view) {
        // The fields must be bound before initViews runs at the end, since it uses them.
        ratingService = ((RatingBar) view.internalFindViewById(R.id.ratingService));
        ratingKitchen = ((RatingBar) view.internalFindViewById(R.id.ratingKitchen));
        body = ((TextView) view.internalFindViewById(R.id.body));
        cancelBtn = ((TextView) view.internalFindViewById(R.id.cancel_btn));
        rateBtn = ((TextView) view.internalFindViewById(R.id.rate_btn));
        rateTextService = ((TextView) view.internalFindViewById(R.id.rate_text_service));
        rateTextKitchen = ((TextView) view.internalFindViewById(R.id.rate_text_kitchen));
        rateEditText = ((EditText) view.internalFindViewById(R.id.rate_edit_text));
        bodyLayout = ((LinearLayout) view.internalFindViewById(R.id.bodyLayout));
        View view_cancel_btn = view.internalFindViewById(R.id.cancel_btn);
        // Each click handler is attached only if its view exists in the layout.
        if (view_cancel_btn != null) {
            view_cancel_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onCancelButton();
                }
            });
        }
        View view_bodyLayout = view.internalFindViewById(R.id.bodyLayout);
        if (view_bodyLayout != null) {
            view_bodyLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    hideKeyboard();
                }
            });
        }
        View view_rate_btn = view.internalFindViewById(R.id.rate_btn);
        if (view_rate_btn != null) {
            view_rate_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickRateButton();
                }
            });
        }
        // Runs last, once every field and click handler is in place.
        initViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Only keys present are copied, so a missing name stays null and a missing number stays 0.
        if (args != null) {
            if (args.containsKey(RESTAURANT_NAME_ARG)) {
                restaurantName = args.getString(RESTAURANT_NAME_ARG);
            }
            if (args.containsKey(RESTAURANT_NUMBER_ARG)) {
                restaurantNumber = args.getInt(RESTAURANT_NUMBER_ARG);
            }
        }
    }

    @Override
    void onSendFeedBack(final RatingResponse resp) {
        // Posts the base implementation to the main thread with no delay, so its view and dialog
        // work never runs on the background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DialogFeedbackService_.super.onSendFeedBack(resp);
            }
        }, 0L);
    }

    @Override
    void sendFeedBack(final Rating rating) {
        // Runs the base implementation, including the network call, off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DialogFeedbackService_.super.sendFeedBack(rating);
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught-exception handler instead of
                    // being dropped silently.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DialogFeedbackService> {

        @Override
        public DialogFeedbackService build() {
            // The instance built here is the subclass, so the wiring above applies, and it carries
            // the builder's argument bundle.
            DialogFeedbackService_ fragment_ = new DialogFeedbackService_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ restaurantName(String restaurantName) {
            args.putString(RESTAURANT_NAME_ARG, restaurantName);
            return this;
        }

        public FragmentBuilder_ restaurantNumber(int restaurantNumber) {
            args.putInt(RESTAURANT_NUMBER_ARG, restaurantNumber);
            return this;
        }
    }
}
