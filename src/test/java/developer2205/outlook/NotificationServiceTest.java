package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NotificationService's jobs against a local server playing the light version's list and logon
 * pages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    // the light version's list inside a layout table: two unread rows and one read row
    private static final String LIST_PAGE = "<html><head><style>.bld{font-weight:bold}</style></head>"
            + "<body><table><tr><td><table class=\"lvw\"><tr><th></th><th><a id=\"lnkColFrom\">From</a></th>"
            + "<th><a id=\"lnkColSubject\">Subject</a></th></tr>"
            + row("RgA1", "Alice", "Lunch", " class=\"bld\"") + row("RgA2", "Bob", "Report&nbsp;", " class=\"bld\"")
            + row("RgA3", "Carol", "Old news", "") + "</table></td></tr></table></body></html>";
    private static final String LOGON_PAGE = "<html><body><form action=\"owaauth.dll\">"
            + "<input id=\"username\"><input id=\"password\" type=\"password\"></form></body></html>";

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private Application application;
    private SharedPreferences prefs;

    /**
     * A class of "bld" on the subject cell makes the row bold, that is, unread.
     */
    private static String row(String id, String from, String subject, String subjectClass) {
        return "<tr><td><input type=\"checkbox\" name=\"chkmsg\" value=\"" + id + "\"></td><td>" + from
                + "</td><td" + subjectClass + "><a href=\"#\" onclick=\"onClkRdMsg(this, 'IPM.Note', 0, 0);\">"
                + subject + "</a></td></tr>";
    }

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/owa/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String page = LIST_PAGE;
                // an ended session is sent to the logon page
                if (!"sessionid=ok".equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                    if (!exchange.getRequestURI().getPath().endsWith("logon.aspx")) {
                        exchange.getResponseHeaders().add("Location", "/owa/auth/logon.aspx");
                        // -1 sends the redirect with no body.
                        exchange.sendResponseHeaders(302, -1);
                        exchange.close();
                        return;
                    }
                    page = LOGON_PAGE;
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        prefs = application.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE);
        // Prefs start with the submit URL and cookie the app stores, and no unread count, so two
        // unread rows are new.
        prefs.edit().clear()
                .putString("submit_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/owa/")
                .putString("cookie", "sessionid=ok")
                .putInt("unread_count", 0)
                .commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the service as the alarm does and waits for its background work to end */
    private void runService() throws InterruptedException {
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Waits up to 500 times 10 ms, five seconds, for the service to stop itself, idling the
        // main looper between.
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Runs whatever the stop left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void twoUnreadRowsPostSummaryUpdateWidgetsAndSaveCount() throws Exception {
        runService();

        Notification notification = shadowOf(notifications()).getNotification(2131296278);
        assertNotNull(notification);
        assertEquals("2 unread messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        Intent widget1x1 = null, widget4x1 = null;
        for (Intent intent : broadcasts) {
            if ("developer2205.outlook.UPDATE_WIDGET_1x1".equals(intent.getAction()))
                widget1x1 = intent;
            if ("developer2205.outlook.UPDATE_WIDGET_4x1".equals(intent.getAction()))
                widget4x1 = intent;
        }
        // Both widget sizes get the count by broadcast.
        assertEquals(2, widget1x1.getIntExtra("unread_count", -1));
        assertEquals(2, widget4x1.getIntExtra("unread_count", -1));
        // Only the bold rows, in page order, as "From: Subject" lines.
        assertEquals("Alice: Lunch\nBob: Report", widget4x1.getStringExtra("unread_details"));
        // The count is saved so the next run compares against it.
        assertEquals(2, prefs.getInt("unread_count", -1));
    }

    @Test
    public void samePageAgainNotifiesOnlyWithRepeat() throws Exception {
        // With the saved count equal to the page's, a notification comes only with
        // repeat_notification.
        prefs.edit().putInt("unread_count", 2).commit();
        runService();
        assertEquals(0, shadowOf(notifications()).size());

        prefs.edit().putBoolean("repeat_notification", true).commit();
        runService();
        assertNotNull(shadowOf(notifications()).getNotification(2131296278));
    }

    @Test
    public void logonPageStartsMainActivityFromBoot() throws Exception {
        // Any cookie other than "sessionid=ok" gets the redirect to the logon page.
        prefs.edit().putString("cookie", "sessionid=expired").commit();
        runService();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getBooleanExtra("START_FROM_BOOT", false));
        // The logon page posts no notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void quietTimeDisabledCompletelyFetchesNothing() throws Exception {
        // Every day of the week is quiet and the service is to do nothing at all then.
        SharedPreferences.Editor editor = prefs.edit().putBoolean("quiet_disable_completely", true);
        for (int i = 0; i < 7; i++)
            editor.putBoolean("quiet_days" + i, true);
        editor.commit();
        runService();

        // Every request counts, redirects too, so zero means nothing was fetched.
        assertEquals(0, requests.get());
        assertNull(shadowOf(notifications()).getNotification(2131296278));
    }

    /** The app signs in again from boot and shows one unread of the two saved; its stop saves both for the next alarm. */
    @Test
    public void mainActivityFromBootFinishesOnceListIsLoadedAndTheNextAlarmUsesItsSession() throws Exception {
        prefs.edit().putString("cookie", "sessionid=expired").putInt("unread_count", 2).commit();
        // Settings are stored through the settings cipher, which needs the device's provider
        // before saveSettings.
        DeviceCrypto.install();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/owa/";
        for (int i = 0; i < 4; i++)
            Settings2.urls[i] = Settings2.usernames[i] = Settings2.passwords[i] = Settings2.authUsernames[i]
                    = Settings2.authPasswords[i] = Settings2.aliases[i] = "";
        Settings2.urls[0] = url;
        Settings2.usernames[0] = "user";
        Settings2.passwords[0] = "secret";
        Settings2.selectedAccount = 0;
        Settings2.usePin = false;
        Settings2.disableConnectionCheck = true;
        Arrays.fill(OwaHelper.serverVersions, OwaHelper.OwaVersion.OWA2010);
        Arrays.fill(Settings2.quietDays, false); // left by an earlier service start
        SharedPreferences.Editor editor = prefs.edit();
        Settings2.saveSettings(application, editor);
        editor.commit();

        Intent intent = new Intent(application, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("START_FROM_BOOT", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The cookie the WebView holds after signing in; the activity's stop saves it as the
        // service's cookie.
        CookieManager.getInstance().setCookie(url, "sessionid=ok");
        WebView web = activity.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        OwaScriptBridge bridge = (OwaScriptBridge) shadowOf(web).getJavascriptInterface("android");
        client.onPageFinished(web, url + "auth/logon.aspx?url=x");
        client.onPageFinished(web, url);
        // Started from boot, the activity stays open until the list has loaded.
        assertFalse(activity.isFinishing());
        bridge.addMessage("?ae=Item&t=IPM.Note&id=RgA1", "bold", "Lunch", "Mon", "Alice", "1 KB", "", "", "");
        // One bold row makes one unread.
        bridge.listLoaded(false, false, false, false, false, "");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Stopping saves the WebView's cookie and the new unread count.
        controller.pause().stop();
        assertEquals("sessionid=ok", prefs.getString("cookie", ""));
        // One unread of the two saved.
        assertEquals(1, prefs.getInt("unread_count", -1));

        // With "sessionid=ok" the service reads two unread rows, more than the saved one, so it
        // notifies.
        runService();
        assertNotNull(shadowOf(notifications()).getNotification(2131296278));
    }
}
