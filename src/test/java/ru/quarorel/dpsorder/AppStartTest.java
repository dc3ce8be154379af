package ru.quarorel.dpsorder;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app start as its users see it, and the README's start command: the launcher activity runs
 * against the stub order server until the main screen shows; its text is printed and its picture
 * written to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestSupport {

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
}
