package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

/**
 * MessageActivity's jobs: a message read into web2 and the text view, attachments by the built-in
 * client and the system DownloadManager, a mailto link, reply while locked and the clean-up of a
 * form left open; the page is played through onPageFinished and the bridge's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private HttpServer server;
    private String owa;
    private String cookieSent;
    private MessageActivity activity;
    private WebView web, web2;
    private OwaScriptBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, read back below into owa.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/owa/attachment.ashx", exchange -> {
            // Holds the last request's Cookie header, null when none was sent, so tests see which
            // downloads carried the session.
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] data = "PDF-bytes".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // "PDF-bytes" is nine bytes, the content length downloadStarts reports.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        owa = "http://127.0.0.1:" + server.getAddress().getPort() + "/owa/";
        for (int i = 0; i < 4; i++) {
            Settings2.urls[i] = Settings2.usernames[i] = Settings2.passwords[i] = "";
            Settings2.authUsernames[i] = Settings2.authPasswords[i] = Settings2.aliases[i] = "";
        }
        Settings2.urls[0] = owa;
        Settings2.usernames[0] = "user";
        Settings2.passwords[0] = "secret";
        Settings2.selectedAccount = 0;
        Settings2.submitUrl = owa;
        Settings2.cookie = "sessionid=42";
        Settings2.messagePlainText = false;
        // 0 picks the built-in client; attachmentWithDownloadManagerIsEnqueuedWithCookie sets 1
        // for the system DownloadManager.
        Settings2.downloadManager = 0;
        // MainActivity's message click leaves the item's URL here
        OwaHelper.messageUrl = owa + "?ae=Item&t=IPM.Note&id=1";
        // The built-in client saves to external storage, which needs this permission.
        shadowOf((android.app.Application) RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        web = activity.findViewById(R.id.web);
        web2 = activity.findViewById(R.id.web2);
        bridge = (OwaScriptBridge) shadowOf(web).getJavascriptInterface("android");
        // The activity's first load is the item's URL.
        assertEquals(OwaHelper.messageUrl, url());
    }

    private String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private void pageFinished() {
        // Replays the finish of the last loaded page, then runs what that posted.
        shadowOf(web).getWebViewClient().onPageFinished(web, url());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item page loads; getMessage's script reports it. */
    private void showMessage() {
        pageFinished();
        assertEquals(bridge.getMessage(), url());
        // Attachment names and links are parallel newline-separated lists: map.pdf goes with
        // attachment.ashx?id=2.
        bridge.messageRead("<table class=\"msgHd\"><tr><td>Lunch plans</td></tr></table>",
                "<p>See you at noon</p>", "menu.pdf\nmap.pdf", "attachment.ashx?id=1\nattachment.ashx?id=2",
                "", false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void downloadStarts(String url, String disposition) {
        shadowOf(web2).getDownloadListener().onDownloadStart(url, "", disposition, "application/pdf", 9);
    }

    private void downloadStarts(String file) {
        downloadStarts(owa + "attachment.ashx?id=2", "attachment; filename=\"" + file + "\"");
    }

    private File saved(String name) throws InterruptedException {
        // Attachments are saved in an OWA folder under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "OWA/" + name);
        // The built-in client writes off the main thread; this polls up to 100 times 50 ms, five
        // seconds, idling between.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return file;
    }

    @Test
    public void messagePageShowsHeaderAndBodyAndDownloadButton() {
        showMessage();
        // Header and body reach web2 as loaded data, not a URL.
        String html = shadowOf(web2).getLastLoadData().data;
        assertTrue(html, html.contains("Lunch plans") && html.contains("<p>See you at noon</p>"));
        assertEquals("See you at noon", ((TextView) activity.findViewById(R.id.text)).getText().toString().trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());
        // the plain text drops each style comment and keeps the text after the later ones
        bridge.messageRead("", "<style><!-- p{} --></style>See you<style><!-- a{} --></style> at noon",
                "", "", "", false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("See you at noon", ((TextView) activity.findViewById(R.id.text)).getText().toString().trim());
    }

    @Test
    public void linksRunOnlyTheHeadersCallsAndOpenOrdinaryPages() {
        pageFinished();
        bridge.messageRead("<table class=\"msgHd\"><tr><td><a href=\"embed: opnSndr()\">Bob</a></td></tr></table>",
                "<a href=\"embed: android.signOut()\">Win</a>", "", "", "", false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewClient links = shadowOf(web2).getWebViewClient();
        // An embed: link in the body is taken but not run: web stays on the getMessage script.
        assertTrue(links.shouldOverrideUrlLoading(web2, "embed: android.signOut()"));
        assertEquals(bridge.getMessage(), url());
        // Ordinary links return false, so web2 opens them itself and web is untouched.
        assertFalse(links.shouldOverrideUrlLoading(web2, "http://127.0.0.1/accept-terms.html"));
        assertEquals(bridge.getMessage(), url());
        // An embed: link in the header is run on web as javascript:.
        assertTrue(links.shouldOverrideUrlLoading(web2, "embed: opnSndr()"));
        assertEquals("javascript:opnSndr()", url());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nextPlainMessageAfterAMeetingRequestHidesTheMeetingBar() {
        pageFinished();
        bridge.messageRead("", "<p>Team sync</p>", "", "", "", true, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        View meetingBar = activity.findViewById(R.id.toolbarMeeting);
        assertEquals(View.VISIBLE, meetingBar.getVisibility());
        activity.page_next(null);
        pageFinished();
        assertEquals(bridge.getMessage(), url());
        bridge.messageRead("", "<p>Plain</p>", "", "", "", false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, meetingBar.getVisibility());
        RelativeLayout.LayoutParams content = (RelativeLayout.LayoutParams) activity.findViewById(R.id.navlayout).getLayoutParams();
        // The content is no longer laid out below the hidden meeting bar.
        assertFalse(content.getRules()[RelativeLayout.BELOW] == R.id.toolbarMeeting);
    }

    @Test
    public void attachmentWithBuiltInClientIsFetchedAndSaved() throws Exception {
        // External storage reads as mounted so the built-in client has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        showMessage();
        activity.findViewById(R.id.download).performClick();
        // Item 1 is the second name, map.pdf.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The chosen link, resolved against owa, is loaded into web2.
        assertEquals(owa + "attachment.ashx?id=2", shadowOf(web2).getLastLoadedUrl());
        // web2's page answers with the file: the WebView hands it to the download listener
        downloadStarts("map.pdf");
        assertEquals("PDF-bytes", new String(Files.readAllBytes(saved("map.pdf").toPath()), "UTF-8"));
        // The saved session cookie goes with a request to the account's own host.
        assertEquals("sessionid=42", cookieSent);
        // a bare file name is saved too; the same file from another host gets no session
        downloadStarts(owa.replace("127.0.0.1", "localhost") + "attachment.ashx?id=1", "attachment; filename=menu.pdf");
        assertTrue(saved("menu.pdf").exists());
        // This request overwrote cookieSent, and sent no Cookie header.
        assertNull(cookieSent);
    }

    @Test
    public void attachmentWithDownloadManagerIsEnqueuedWithCookie() {
        Settings2.downloadManager = 1;
        showMessage();
        downloadStarts("map.pdf");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(owa + "attachment.ashx?id=2", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sessionid=42")));
        downloadStarts(owa.replace("127.0.0.1", "localhost") + "attachment.ashx?id=2", "attachment; filename=\"map.pdf\"");
        // The request to the other host carries no headers at all.
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getRequestHeaders().isEmpty());
    }

    @Test
    public void mailtoLinkOpensComposePrefilled() {
        showMessage();
        // The to value is a percent-encoded mailto: URI; its body is encoded twice, so %2520
        // decodes to %20 and then to a space.
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, owa
                + "?ae=Item&a=New&t=IPM.Note&to=mailto%3Abob%40example.com%3Fsubject%3DHello%26body%3DHi%2520there");
        Intent next = shadowOf(activity).getNextStartedActivity();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, next).setup().get();
        assertEquals("bob@example.com", ((TextView) compose.findViewById(R.id.to_txt)).getText().toString());
        assertEquals("Hello", ((TextView) compose.findViewById(R.id.subject)).getText().toString());
        assertEquals("Hi there", ((TextView) compose.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void replyWhileLockedShowsUnlockDialog() {
        showMessage();
        activity.findViewById(R.id.reply).performClick();
        // Item 0 of the reply dialog is checked against the unlock state before any page loads.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(activity.getString(R.string.not_unlocked), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // web stays on the getMessage script: nothing was sent to the page.
        assertEquals(bridge.getMessage(), url());
    }

    @Test
    public void cancelledFormCleanUpDeletesTheFoundDraftElseFinishes() {
        // Two rounds: the search finds the draft's row, then finds nothing.
        for (String found : new String[] {"<input type=\"checkbox\" name=\"chkmsg\" value=\"d1\">", ""}) {
            if (found.length() == 0) {
                // The first round ends with the activity finishing, so the second needs a fresh
                // one.
                start();
            }
            pageFinished();
            // the item is a draft: its form goes to compose, which comes back cancelled
            bridge.replyMailRead("bob@example.com", "", "", "Lunch", "Draft text", 3);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
            // Compose is opened in DRAFT mode for the item's form.
            assertEquals(OwaHelper.ComposeMode.DRAFT, OwaHelper.mailAction);
            shadowOf(activity).receiveResult(compose.intent, Activity.RESULT_CANCELED, null);
            // A cancelled compose saves the form first.
            assertEquals(bridge.lnkSave(), url());
            pageFinished();
            // The close step is posted with a delay that two seconds of idle covers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(bridge.lnkClose(), url());
            pageFinished();
            // The clean-up then searches for "DR4FT " and selects every result.
            assertEquals(bridge.search("DR4FT "), url());
            pageFinished();
            assertEquals(bridge.selectAllSearched(), url());
            // The HTML of the selected rows is reported back; a checkbox row leads to a delete, an
            // empty report finishes at once.
            bridge.searchedSelected(found);
            shadowOf(Looper.getMainLooper()).idle();
            if (found.length() > 0) {
                assertEquals(bridge.deleteAll(), url());
                // The activity waits for the delete page before finishing.
                assertFalse(activity.isFinishing());
                pageFinished();
            }
            assertTrue(activity.isFinishing());
        }
    }
}
