/*
 * Shows the app's about screen: the version name read from the package manager, the build date
 * formatted from BuildConfig.TIMESTAMP, a license link shown only when the build enables the user
 * agreement, and a request line whose first part is underlined and coloured. Clicks open the user
 * agreement in the in-app web view, the developer site in a browser, or an e-mail composer with a
 * preset subject. A page view is tracked on every resume.
 */
package ru.quarorel.dpsorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_about_app)
public class ActivityAboutApp extends BaseDPSOrderActivity {

    @ViewById
    TextView version;

    @ViewById
    TextView version_time;

    @ViewById
    TextView license;

    @ViewById(R.id.request_email)
    TextView requestEmail;

    @ViewById
    FrameLayout mainLayout;

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.ABOUT_APP);
    }

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the package lookup fails, the version is formatted with an empty string.
        version.setText(getString(R.string.version, getVersion(this)));
        version_time.setText(getString(R.string.version_time, time()));

        // GONE also drops the view from the layout, so it leaves no blank gap.
        license.setVisibility(BuildConfig.USER_AGREEMENT ? View.VISIBLE: View.GONE);

        String startPart = getString(R.string.about_app_request);
        String endPart = getString(R.string.about_app_request_suffix);

        // Both spans cover indices 0 to startPart.length(), so only the first part is styled; with
        // a 10-character first part, characters 0 to 9 are styled and the joining space at index
        // 10 and the suffix keep the default look.
        Spannable spn = new SpannableString(startPart + " " + endPart);
        spn.setSpan(new UnderlineSpan(),
                0, startPart.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.send_request_about_app)),
                0,
                startPart.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        requestEmail.setText(spn);
    }

    /**
     * The Up arrow just closes this screen and returns to the one below it.
     */
    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    /**
     * Flips the stored debug sleep-mode flag; the toast names the new state, so a flag that was
     * true reports "disabled". Any exception is only printed.
     */
    private void debugSleepMode() {
        try {
            boolean currentState = Settings.getDebugSleepMode();
            Settings.setDebugSleepMode(!currentState);
            Toast.makeText(this,
                    currentState ? "Debug sleep mode is disabled" : "Debug sleep mode is enabled",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads this app's own package info; on NameNotFoundException it returns an empty string.
     */
    private String getVersion(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    private String time() {
        try {
            // The build time is used instead of the current time, so the label is the same on
            // every run. The month name is always Russian, whatever the device locale.
            DateTime dt = new DateTime(BuildConfig.TIMESTAMP);
            // Pattern "dd MMMM yyyy" gives a two-digit day, the full month name and a four-digit
            // year; any exception makes the label empty.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMMM yyyy").withLocale(new Locale("ru", "RU"));

            return fmt.print(dt);
        } catch (Exception e) {
            return "";
        }
    }

    @Click(R.id.license)
    void clickLicense() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.LICENSE_CLICK);

        Brand brand = Settings.getBrand();
        // The brand id is appended only in multibrand builds with a saved brand; a brand with id 7
        // gives the agreement address followed by "/7", and otherwise the base address is used.
        String url = "https://brand.example/agreement" + (BuildConfig.MULTIBRAND && brand != null ?
                "/" + brand.id : "");

        ActivityWebView_.intent(this)
                .url(url)
                .name(getString(R.string.agreement))
                .start();
    }

    @Click(R.id.site_developer)
    void openDeveloperSite() {
        // ACTION_VIEW on an http URI is handled by whatever app opens web links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
        startActivity(browserIntent);
    }

    @Click(R.id.request_email)
    void sendRequest() {
        // ACTION_SENDTO with a mailto URI limits the handlers to e-mail apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:hello@developer.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_app_request_email_topic));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // No e-mail app on the device: nothing opens.
            e.printStackTrace();
        }
    }
}
