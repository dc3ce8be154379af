/*
 * Covers the app start from the launcher: reaching the main screen with the server's menu, the
 * no-connection dialog and its retry, a failed sign-in after choosing a city, the forced-update
 * dialog, the age gate and push extras that open ratings or a promotion. Tests switch the server
 * address with the dpsorder.host system property, and the store version with
 * dpsorder.store.version, which the After method clears. The first test also prints the screen
 * text and writes a PNG of the main screen.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.stubserver.StubServer;

/**
 * The app start as its users see it, and the README's start command: the launcher activity runs
 * against the stub order server until the main screen shows; its text is printed and its picture
 * written to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestSupport {

    @After
    public void noStoreVersion() {
        // Clearing the store version after each test keeps the forced-update case from carrying
        // over to tests that follow it.
        System.clearProperty("dpsorder.store.version");
    }

    @Test
    public void launcherReachesTheMainScreenWithTheServersMenu() throws Exception {
        ActivityMain_ main = startApp();
        View root = main.getWindow().getDecorView();
        // The menu arrives from the server after start, so the text is read only once the list has
        // items.
        idleUntil("the menu", () -> main.menu_list.getCount() > 0);
        String text = screenText(root);
        System.out.println("main screen shows:\n" + text);
        assertTrue(text, text.contains("Пицца"));

        // The decor view is drawn into an ARGB_8888 bitmap of its own size; native graphics mode
        // makes this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // A file of more than 1000 bytes is taken to mean something was drawn, not an empty or
        // failed image.
        assertTrue(png.length() > 1000);
    }

    @Test
    public void withTheServerStoppedTheErrorDialogClosesOnCancelAndLoadsAgainOnRetry() {
        // The host is pointed at an address that gets no answer, so the splash's first request
        // fails and the error dialog appears.
        System.setProperty("dpsorder.host", "http://127.0.0.1:1");
        SplashActivity_ splash = launch(new Bundle());
        // The negative button must close the splash rather than leave it open.
        press(awaitDialog(splash.getString(R.string.no_internet_message)), AlertDialog.BUTTON_NEGATIVE);
        idleUntil("the splash to close", splash::isFinishing);

        SplashActivity_ again = launch(new Bundle());
        Dialog error = awaitDialog(again.getString(R.string.no_internet_message));
        // The host is restored before retry is pressed, so the repeated load reaches the server.
        System.setProperty("dpsorder.host", server.baseUrl());
        press(error, AlertDialog.BUTTON_POSITIVE);
        // After loading, the splash either shows a banner fragment or starts the next activity, so
        // the wait accepts both.
        idleUntil("the banner or the main screen", () -> again.getSupportFragmentManager().findFragmentByTag("") != null
                || shadowOf(again).peekNextStartedActivity() != null);
        DialogFragment banner = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("");
        if (banner != null) {
            // A banner, when present, is closed with its close view so that the start can continue
            // to the main screen.
            banner.getDialog().findViewById(R.id.banner_close).performClick();
        }
        ActivityMain_ main = next(again, ActivityMain_.class);
        idleUntil("the server's menu", () -> screenText(main.menu_list).contains("Пицца"));
    }

    /** A sign-in that gets no answer stops at the error dialog; its retry signs in and goes on. */
    @Test
    public void aFailedSignInStopsAtTheErrorDialog() throws Exception {
        SplashActivity_ splash = launch(new Bundle());
        ActivityCity_ city = next(splash, ActivityCity_.class);
        city.city_list.performItemClick(city.city_list.getChildAt(0), 0, 0);
        // The host goes bad only after the city is chosen, so the sign-in that follows the city
        // result is the request that fails.
        System.setProperty("dpsorder.host", "http://127.0.0.1:1");
        returnResult(city, splash);
        Dialog error = awaitDialog(splash.getString(R.string.no_internet_message));
        // The pause and the looper drain give any late work time to start an activity, so the null
        // check below is meaningful.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("nothing opens without an api key", shadowOf(splash).peekNextStartedActivity());

        System.setProperty("dpsorder.host", server.baseUrl());
        press(error, AlertDialog.BUTTON_POSITIVE);
        idleUntil("the banner or the main screen", () -> splash.getSupportFragmentManager().findFragmentByTag("") != null
                || shadowOf(splash).peekNextStartedActivity() != null);
        // After the retry succeeds, an api key must have been stored.
        assertNotNull(Settings.getApiKey());
    }

    @Test
    public void aNewerStoreVersionShowsOnlyTheForceUpdateDialog() {
        // The store version reported to the app is set to 1.2, which the test treats as newer than
        // the app, so only the update dialog should appear.
        System.setProperty("dpsorder.store.version", "1.2");
        SplashActivity_ splash = launch(new Bundle());
        Dialog update = awaitDialog("Чтобы продолжить пользоваться приложением, обновите его.");
        press(update, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
        // Pressing the update button opens the store page for the application id but leaves the
        // dialog up, so the user cannot go past it.
        assertTrue("the dialog stays", update.isShowing());
        assertNull("nothing else starts", shadowOf(splash).getNextStartedActivity());
        // No app settings are cached, so loading stops at the version check.
        assertNull(RequestManager.getInstance().getCachedAppSettings());
    }

    @Test
    public void theAgeGateClosesOnNoAndGoesOnOnYes() throws Exception {
        Path data = Files.createTempDirectory("stub-data");
        for (File file : new File("stubs/server/ru/quarorel/dpsorder/stubserver/data").listFiles()) {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Each stub data file is copied into a temporary directory with the age-limit flag
            // turned from false to true.
            Files.write(data.resolve(file.getName()), json.replace("\"IS_AGE_LIMIT\": false", "\"IS_AGE_LIMIT\": true")
                    .getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("dpsorder.stub.data", data.toString());
        StubServer ageServer = StubServer.start();
        // The data property is cleared right after this server starts, so servers started by other
        // tests use the normal data.
        System.clearProperty("dpsorder.stub.data");
        System.setProperty("dpsorder.host", ageServer.baseUrl());
        try {
            String question = "В меню есть алкогольные напитки. Вам исполнилось 18 лет?";
            SplashActivity_ refused = launch(new Bundle());
            // Answering no to the age question must close the splash.
            press(awaitDialog(question), AlertDialog.BUTTON_NEGATIVE);
            idleUntil("the splash to close", refused::isFinishing);

            SplashActivity_ accepted = launch(new Bundle());
            press(awaitDialog(question), AlertDialog.BUTTON_POSITIVE);
            // Answering yes must lead on to the city picker.
            next(accepted, ActivityCity_.class);
        } finally {
            // The extra server is stopped even when an assertion fails, so it does not outlive the
            // test.
            ageServer.stop();
        }
    }

    @Test
    public void pushExtrasOpenTheOrderRatingTheServiceRatingOrThePromotion() {
        Bundle push = new Bundle();
        // An order number with a status opens the order rating dialog, whose text includes the
        // number.
        push.putString("order", "50001");
        push.putString("status", "3");
        startApp(push);
        awaitDialog("Оцените заказ №50001");

        push = new Bundle();
        push.putString("restaurant_name", "Гренка на Арбате");
        push.putString("restaurant_number", "2");
        ActivityMain_ rated = startApp(push);
        // A restaurant name and number open the service rating, found by its DialogFeedbackService
        // fragment tag.
        idleUntil("the service rating", () -> rated.getSupportFragmentManager().findFragmentByTag("DialogFeedbackService") != null);

        push = new Bundle();
        push.putString("promo_action", "805");
        ActivityMain_ main = startApp(push);
        // A promotion id shows the promotion panel with the promotion's name; tapping the panel
        // hides it.
        assertEquals(View.VISIBLE, main.promotion_panel.getVisibility());
        assertEquals("Бесплатная доставка от 1500 ₽", main.promotion_name.getText().toString());
        main.promotion_panel.performClick();
        assertEquals(View.GONE, main.promotion_panel.getVisibility());
    }
}
