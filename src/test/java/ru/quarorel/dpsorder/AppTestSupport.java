package ru.quarorel.dpsorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.stubserver.StubServer;

/**
 * Runs the app as its users do: the stub order server on this machine, the screens under
 * Robolectric, each started from the intent the previous screen sent.
 */
public abstract class AppTestSupport {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("dpsorder.host");
    }

    @Before
    public void freshStart() {
        // Every test starts on the class's server (some point the app at a dead one) with an empty
        // basket (a process-wide singleton).
        System.setProperty("dpsorder.host", server.baseUrl());
        BasketModel.getInstance().clearBasket();
    }

    /** Runs the main looper (and lets @Background work finish) until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the screen that {@code from} starts and starts it the way Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        idleUntil(screen.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!screen.getName().equals(started[0].getComponent().getClassName())) {
            fail("expected " + screen.getName() + " but " + started[0].getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Hands the result of a screen started for a result back to the screen that started it. */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Starts the launcher activity and follows the start up to the main screen, picking the first city. */
    protected static ActivityMain_ startApp() {
        return startApp(new Bundle());
    }

    /** The same, with the extras a push notification puts on the launch intent. */
    protected static ActivityMain_ startApp(Bundle pushExtras) {
        return follow(launch(pushExtras));
    }

    /** Follows a started splash up to the main screen, picking the first city if asked. */
    protected static ActivityMain_ follow(SplashActivity_ splash) {
        Intent[] started = new Intent[1];
        idleUntil("the city picker or the main screen",
                () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        if (started[0].getComponent().getClassName().equals(ActivityCity_.class.getName())) {
            ActivityCity_ city = Robolectric.buildActivity(ActivityCity_.class, started[0]).setup().get();
            city.city_list.performItemClick(city.city_list.getChildAt(0), 0, 0);
            shadowOf(splash).receiveResult(started[0], shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
            started[0] = null;
        }
        // An open banner shows over the splash first; closing it goes on to the main screen.
        idleUntil("the banner or the main screen", () -> started[0] != null
                || (started[0] = shadowOf(splash).getNextStartedActivity()) != null
                || splash.getSupportFragmentManager().findFragmentByTag("") != null);
        if (started[0] == null) {
            DialogFragment banner = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("");
            banner.getDialog().findViewById(R.id.banner_close).performClick();
            return next(splash, ActivityMain_.class);
        }
        return Robolectric.buildActivity(ActivityMain_.class, started[0]).setup().get();
    }

    /** Starts the launcher activity as the launcher does, with the extras of a push notification. */
    protected static SplashActivity_ launch(Bundle pushExtras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity_.class.getName())
                .putExtras(pushExtras);
        return Robolectric.buildActivity(SplashActivity_.class, launch).setup().get();
    }

    /**
     * Hands a broadcast to the receiver LifecycleHandler registered for it, with the screen as its
     * context as Android does (Robolectric would pass its own context).
     */
    protected static void deliver(Activity screen, Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(intent.getAction())) {
                wrapper.getBroadcastReceiver().onReceive(screen, intent);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no receiver for " + intent.getAction());
    }

    /** Taps the dialog's button and lets what it starts run. */
    protected static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A basket line as the product screens make it: dish, option, count, ingredients. */
    protected static BasketProductModel product(int dish, int option, int count, int... ingredients) {
        BasketProductModel product = new BasketProductModel(dish);
        product.setMenuItemOptionId(option);
        product.setCount(count);
        for (int ingredient : ingredients) {
            product.addIngredientId(ingredient);
        }
        return product;
    }

    /** Waits until the newest dialog shows and says {@code text}; returns it. */
    protected static Dialog awaitDialog(String text) {
        idleUntil("a dialog saying " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees on the screen, in drawing order. */
    protected static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
