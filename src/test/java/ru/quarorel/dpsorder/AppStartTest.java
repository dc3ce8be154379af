package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.quarorel.dpsorder.server.RequestManager;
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
    public void backToTheServer() {
        System.setProperty("dpsorder.host", server.baseUrl());
        System.clearProperty("dpsorder.store.version");
    }

    @Test
    public void launcherReachesTheMainScreenWithTheServersMenu() throws Exception {
        ActivityMain_ main = startApp();
        View root = main.getWindow().getDecorView();
        idleUntil("the menu", () -> main.menu_list.getCount() > 0);
        String text = screenText(root);
        System.out.println("main screen shows:\n" + text);
        assertTrue(text, text.contains("Пицца"));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, "main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 1000);
    }

    @Test
    public void withTheServerStoppedTheErrorDialogClosesOnCancelAndLoadsAgainOnRetry() {
        StubServer stopped = StubServer.start();
        stopped.stop();
        System.setProperty("dpsorder.host", stopped.baseUrl());

        SplashActivity_ splash = launch();
        AlertDialog error = dialogShowing(splash.getString(R.string.no_internet_message));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the splash to close", splash::isFinishing);

        SplashActivity_ again = launch();
        error = dialogShowing(again.getString(R.string.no_internet_message));
        System.setProperty("dpsorder.host", server.baseUrl());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the banner or the main screen", () -> again.getSupportFragmentManager().findFragmentByTag("") != null
                || shadowOf(again).peekNextStartedActivity() != null);
        DialogFragment banner = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("");
        if (banner != null) {
            banner.getDialog().findViewById(R.id.banner_close).performClick();
        }
        ActivityMain_ main = next(again, ActivityMain_.class);
        idleUntil("the server's menu", () -> screenText(main.menu_list).contains("Пицца"));
    }

    @Test
    public void aNewerStoreVersionShowsOnlyTheForceUpdateDialog() {
        System.setProperty("dpsorder.store.version", "1.2");
        SplashActivity_ splash = launch();
        AlertDialog update = dialogShowing("Чтобы продолжить пользоваться приложением, обновите его.");
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
        assertTrue("the dialog stays", update.isShowing());
        idleUntil("the start to stop", () -> true);
        assertNull("nothing else starts", shadowOf(splash).getNextStartedActivity());
        assertNull(RequestManager.getInstance().getCachedAppSettings());
    }

    @Test
    public void theAgeGateClosesOnNoAndGoesOnOnYes() throws Exception {
        Path data = Files.createTempDirectory("stub-data");
        for (File file : new File("stubs/server/ru/quarorel/dpsorder/stubserver/data").listFiles()) {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Files.write(data.resolve(file.getName()), json.replace("\"IS_AGE_LIMIT\": false", "\"IS_AGE_LIMIT\": true")
                    .getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("dpsorder.stub.data", data.toString());
        StubServer ageServer = StubServer.start();
        System.clearProperty("dpsorder.stub.data");
        System.setProperty("dpsorder.host", ageServer.baseUrl());
        try {
            String question = "В меню есть алкогольные напитки. Вам исполнилось 18 лет?";
            SplashActivity_ refused = launch();
            dialogShowing(question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleUntil("the splash to close", refused::isFinishing);

            SplashActivity_ accepted = launch();
            dialogShowing(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            next(accepted, ActivityCity_.class);
        } finally {
            ageServer.stop();
        }
    }

    @Test
    public void pushExtrasOpenTheOrderRatingOrTheServiceRating() {
        Bundle orderDone = new Bundle();
        orderDone.putString("order", "50001");
        orderDone.putString("status", "3");
        startApp(orderDone);
        dialogShowing("Оцените заказ №50001");

        Bundle restaurant = new Bundle();
        restaurant.putString("restaurant_name", "Гренка на Арбате");
        restaurant.putString("restaurant_number", "2");
        ActivityMain_ main = startApp(restaurant);
        idleUntil("the service rating", () -> main.getSupportFragmentManager().findFragmentByTag("DialogFeedbackService") != null);
    }

    private static SplashActivity_ launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity_.class.getName());
        return Robolectric.buildActivity(SplashActivity_.class, launch).setup().get();
    }

    /** The newest dialog, once it shows the text as its message or title. */
    private static AlertDialog dialogShowing(String text) {
        AlertDialog[] dialog = new AlertDialog[1];
        idleUntil("a dialog with " + text, () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing() && (text.equals(String.valueOf(shadowOf(dialog[0]).getMessage()))
                || text.equals(String.valueOf(shadowOf(dialog[0]).getTitle()))));
        return dialog[0];
    }
}
