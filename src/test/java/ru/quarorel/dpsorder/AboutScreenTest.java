/*
 * Drives the about screen under Robolectric: it is reached from the main screen's about button,
 * shows the version line, and its rows open the agreement web view, a mail draft and the developer
 * site, while the home item closes it.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest extends AppTestSupport {

    @Test
    public void showsTheVersionAndDateAndTheLicenceRowOpensTheAgreement() {
        // startApp and next come from AppTestSupport; here next is used to get the about activity
        // that main started.
        ActivityMain_ main = startApp();
        main.findViewById(R.id.about_button).performClick();
        ActivityAboutApp_ about = next(main, ActivityAboutApp_.class);
        String text = screenText(about.getWindow().getDecorView());
        // The version and date lines are checked together, newline included, against the text
        // collected from the whole window.
        assertTrue(text, text.contains("Версия 1.1.1\nот 19 июля 2021\n"));

        about.findViewById(R.id.license).performClick();
        ActivityWebView_ agreement = next(about, ActivityWebView_.class);
        assertEquals("Пользовательское соглашение", agreement.getTitle().toString());
        // The shadow web view reports the last URL it loaded, so the agreement page is confirmed
        // without any network access.
        assertEquals("https://brand.example/agreement", shadowOf(agreement.web_view).getLastLoadedUrl());
    }

    @Test
    public void theRequestLineOpensAnEmailDraftTheSiteRowTheSiteAndHomeCloses() {
        // The screen is built on its own here, without going through the main screen as in the
        // first test.
        ActivityAboutApp_ about = Robolectric.buildActivity(ActivityAboutApp_.class).setup().get();
        about.requestEmail.performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        // A mail intent is checked by its action, its mailto scheme and its subject extra, not by
        // an installed mail app.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Отзыв о приложении", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.site_developer).performClick();
        assertEquals("http://developer.example/", shadowOf(about).getNextStartedActivity().getDataString());

        // The home item in the action bar must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
