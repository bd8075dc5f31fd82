/*
 * Robolectric tests that drive the app's activities and widget receivers from a known state and
 * check what the user would see. setUp empties the four account slots, the PIN and the login flag
 * in the static Settings2 and OwaHelper fields, then writes them to preferences, because
 * MainActivity reads its settings from there when it starts. Tests that need an account fill slot
 * 0 and save again before starting. Each test builds an activity, idles the main looper so posted
 * work runs, then inspects started intents, dialogs, WebView loads or widget views.
 */
package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The build's jobs: start, settings, widgets, about, PIN gate and the fallback ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Account 0's address; the start and PIN tests expect the WebView to load exactly this string.
     */
    static final String URL = "http://127.0.0.1:8080/owa/";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Installed before any settings are saved in setUp or loaded by the activities under test.
        DeviceCrypto.install();
        // Indices 0 to 3 are the four account slots; every string is emptied so no values from an
        // earlier test remain in these static arrays.
        for (int i = 0; i < 4; i++) {
            Settings2.urls[i] = "";
            Settings2.usernames[i] = "";
            Settings2.passwords[i] = "";
            Settings2.aliases[i] = "";
            Settings2.authUsernames[i] = "";
            Settings2.authPasswords[i] = "";
        }
        Settings2.selectedAccount = 0;
        Settings2.usePin = false;
        Settings2.pin = "";
        OwaHelper.loggedIn = false;
        // Stores the cleared state, so an activity started without a further save() sees no
        // account and no PIN.
        save();
    }

    /** Stores the current Settings2 as the app does, so that MainActivity loads it at start. */
    private void save() {
        // Same file name and private mode the rate test writes its counters to.
        SharedPreferences.Editor editor = context.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE).edit();
        Settings2.saveSettings(context, editor);
        // commit writes synchronously, so the data is stored before the next activity is built.
        editor.commit();
    }

    /**
     * Fills only slot 0, and only in memory; callers follow it with save() before start() so
     * MainActivity can load it.
     */
    static void storeAccount(Context context) {
        Settings2.urls[0] = URL;
        Settings2.usernames[0] = "user";
        Settings2.passwords[0] = "secret";
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the lifecycle up to resume; idling then runs whatever startup posted to the
        // main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startWithoutAccountOpensSettings() {
        MainActivity activity = start();
        // With every URL empty, startup opens SettingsActivity; the shadow records that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithAccountLoadsItsUrl() {
        storeAccount(context);
        save();
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsOkStoresFieldsAndBadUrlStaysOpen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.url)).setText("127.0.0.1/owa");
        ((EditText) settings.findViewById(R.id.username)).setText("anna");
        ((EditText) settings.findViewById(R.id.password)).setText("pw");
        // Called directly with a null view, as the button handler would be.
        settings.ok(null);
        assertEquals("https://127.0.0.1/owa/", Settings2.urls[0]);
        assertEquals("anna", Settings2.usernames[0]);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        SettingsActivity bad = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) bad.findViewById(R.id.url)).setText("http://127.0.0.1/yahoo/");
        // This URL is refused: the activity stays open and an alert shows the invalid_url text.
        bad.ok(null);
        assertFalse(bad.isFinishing());
        assertEquals(context.getString(R.string.invalid_url), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void coloursWhileLockedShowTheUnlockDialog() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.colors(null);
        // Nothing is started while locked; the unlock dialog appears instead.
        assertNull(shadowOf(settings).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.not_unlocked), shadowOf(dialog).getTitle());
    }

    @Test
    public void notificationSettingsOkStoresFields() {
        // Starts from false, so a true value after ok can only come from the ticked box.
        Settings2.notificationEnabled = false;
        SettingsNotificationActivity activity = Robolectric.buildActivity(SettingsNotificationActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.notification_enabled)).setChecked(true);
        ((TextView) activity.findViewById(R.id.notification_min)).setText("25");
        activity.ok(null);
        assertTrue(Settings2.notificationEnabled);
        // The text "25" is parsed into the integer field.
        assertEquals(25, Settings2.notificationMin);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void untickedSummaryStaysUntickedAfterMainActivityStopsAndStartsAgain() {
        storeAccount(context);
        save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Changed only in memory after startup, then the activity is paused and stopped.
        Settings2.notificationSummary = false;
        controller.pause().stop();
        // Flipped in memory again so the next start must reload the stored value; reading false
        // proves stopping saved the unticked state.
        Settings2.notificationSummary = true;
        start();
        assertFalse(Settings2.notificationSummary);
    }

    @Test
    @Config(shadows = WidgetManagerShadow.class)
    public void widgetReceiversUpdateTheirWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // One widget per provider class, each inflated from its own layout; the ids locate the
        // rendered views afterwards.
        int id1 = shadowOf(manager).createWidget(WidgetProvider1x1.class, R.layout.widget_1x1);
        int id4 = shadowOf(manager).createWidget(WidgetProvider4x1.class, R.layout.widget_4x1);
        // A count of 2 for the 1x1 widget is expected to show the widget2 drawable; the 4x1
        // broadcast also carries the detail text it displays.
        context.sendBroadcast(new Intent("developer2205.outlook.UPDATE_WIDGET_1x1").putExtra("unread_count", 2));
        context.sendBroadcast(new Intent("developer2205.outlook.UPDATE_WIDGET_4x1")
                .putExtra("unread_count", 1).putExtra("unread_details", "Anna: Lunch"));
        // Delivers the broadcasts to the receivers before reading the widget views.
        shadowOf(Looper.getMainLooper()).idle();
        View widget1 = shadowOf(manager).getViewFor(id1);
        ImageView icon = widget1.findViewById(R.id.widget_icon_1x1);
        assertEquals(R.drawable.widget2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        View widget4 = shadowOf(manager).getViewFor(id4);
        assertEquals("Anna: Lunch", ((TextView) widget4.findViewById(R.id.widget_text_4x1)).getText().toString());
    }

    @Test
    public void aboutDialogOpens() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.app_about), shadowOf(dialog).getTitle());
    }

    @Test
    public void rateDialogAnsweredWithRateStaysAway() {
        context.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE).edit()
                .putLong("rate_launch_count", 30).putLong("rate_launch_date", 1).commit();
        start();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.app_rate), shadowOf(rate).getTitle());
        // The first Button in the dialog's view order is taken as the rate answer.
        findFirst((ViewGroup) rate.findViewById(android.R.id.content), Button.class).performClick();
        // Clears the recorded dialogs, so a null below proves the second start showed none.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pinGateRefusesWrongPinAndGoesOnWithTheRightOne() {
        storeAccount(context);
        Settings2.usePin = true;
        Settings2.pin = "1234";
        save();
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        // With usePin set, startup shows the PIN dialog and loads nothing until it is passed.
        Dialog pin = ShadowDialog.getLatestDialog();
        EditText input = findFirst((ViewGroup) pin.findViewById(android.R.id.content), EditText.class);
        Button ok = findFirst((ViewGroup) pin.findViewById(android.R.id.content), Button.class);

        // A wrong PIN leaves the WebView unloaded and shows pin_mismatch; the same dialog's field
        // and button are reused for the retry.
        input.setText("9999");
        ok.performClick();
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(context.getString(R.string.pin_mismatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        input.setText("1234");
        ok.performClick();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bannerErrorShowsFallbackAd() {
        MainActivity activity = start();
        WebView adWeb = activity.findViewById(R.id.adWeb);
        // Polls at most 50 times in 100 ms steps, up to 5 s of looper time, stopping as soon as
        // the fallback ad becomes visible.
        for (int i = 0; i < 50 && adWeb.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, adWeb.getVisibility());
    }

    /**
     * Depth-first in child order: a group is searched before its later siblings, a matching
     * ViewGroup is returned without searching inside it, and null means no match anywhere.
     */
    static <T extends View> T findFirst(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = findFirst((ViewGroup) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
