/*
 * Drives ComposeActivity and WebActivity under Robolectric with no real page: each step is played
 * by calling the WebView client's onPageFinished with the last loaded URL, then the next script
 * WebActivity loads is read back from the WebView's shadow and checked. Bridge methods are called
 * directly where the page's script would call them, and WebActivity's result is carried back to
 * compose by hand.
 */
package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * WebActivity's jobs: sending from compose (with an unresolved name, with attachments) and the
 * calendar; the page is played by calling onPageFinished and the bridge's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WebComposeTest {
    private static final String OWA = "http://127.0.0.1:8080/owa/";
    private ComposeActivity compose;
    private ShadowActivity.IntentForResult request;

    /**
     * Tests change static fields such as mailAction and currentTarget, so they are put back to a
     * known start before each test.
     */
    @Before
    public void setUp() {
        Settings2.setSubmitUrl(OWA);
        Arrays.fill(Settings2.addressBook, "");
        OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL;
        OwaHelper.attachmentsError = false;
        OwaHelper.unresolvedNames.clear();
        OwaHelper.currentTarget = OwaHelper.OwaAction.NONE;
    }

    /** Fills compose's fields and presses send; returns the WebActivity it starts. */
    private WebActivity send(String to, boolean attachments) {
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.to_txt)).setText(to);
        ((EditText) compose.findViewById(R.id.cc_txt)).setText("c@x.test");
        ((EditText) compose.findViewById(R.id.subject)).setText("Hello");
        ((EditText) compose.findViewById(R.id.body)).setText("Body text");
        ((CheckBox) compose.findViewById(R.id.add_attachments)).setChecked(attachments);
        // important(null) is what makes the form carry v('iml','2'), as the first test checks;
        // ok(null) starts WebActivity for a result.
        compose.important(null);
        compose.ok(null);
        return started();
    }

    private WebActivity started() {
        // The request is kept so returnToCompose can answer with the same request code.
        request = shadowOf(compose).getNextStartedActivityForResult();
        return Robolectric.buildActivity(WebActivity.class, request.intent).setup().get();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    private static String url(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static void pageFinished(Activity activity) {
        WebView view = web(activity);
        // Each call plays one page load ending; WebActivity answers by loading its next script,
        // which url() then reads.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    private static OwaScriptBridge bridge(Activity activity) {
        // The bridge is looked up by the name it is registered under, so tests can call its
        // methods as the page's script would.
        return (OwaScriptBridge) shadowOf(web(activity)).getJavascriptInterface("android");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Passes WebActivity's result back to compose as the system does. */
    private void returnToCompose(WebActivity web) {
        assertTrue(web.isFinishing());
        // Robolectric does not deliver the result by itself, so after checking WebActivity has
        // finished its result code is handed to compose's onActivityResult with no data.
        shadowOf(compose).callOnActivityResult(request.requestCode, shadowOf(web).getResultCode(), null);
    }

    @Test
    public void sendFillsTheFormAndSuccessClosesCompose() {
        WebActivity web = send("a@x.test", false);
        // The first load is the new-mail form; the first page end fills it, the second loads the
        // send-result check, and mailSent then sets RESULT_OK.
        assertEquals(OWA + "?ae=Item&t=IPM.Note&a=New", url(web));
        pageFinished(web);
        String script = url(web);
        // Fields are filled in the order to, cc, bcc, subject, body, then iml; bcc is empty
        // because send leaves it blank.
        assertTrue(script, script.contains("v('txtto','a@x.test');v('txtcc','c@x.test');v('txtbcc','');"
                + "v('txtsbj','Hello');v('txtbdy','Body text');v('iml','2');"));
        assertTrue(script.contains("getElementById('lnkHdrsend').click()"));
        pageFinished(web);
        assertEquals(bridge(web).checkSendMailResult(), url(web));
        bridge(web).mailSent();
        idle(0);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        returnToCompose(web);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void savedDraftClosesCompose() {
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.subject)).setText("Draft");
        compose.save(null);
        WebActivity web = started();
        pageFinished(web);
        // Saving clicks the save link instead of send; the second page end alone is enough for
        // WebActivity to finish and close compose.
        assertTrue(url(web).contains("v('txtsbj','Draft');") && url(web).contains("('lnkHdrsave').click()"));
        pageFinished(web);
        returnToCompose(web);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void draftSendsItsTextOnceAndReplyKeepsTheQuote() {
        OwaHelper.replyFields = new TextFields("a@x.test", "", "", "Plan", "Swap Tue/Thu?");
        OwaHelper.mailAction = OwaHelper.ComposeMode.DRAFT;
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        // In DRAFT mode the added_body view is hidden and the reply body text is sent once, as the
        // whole body.
        assertEquals(View.GONE, compose.findViewById(R.id.added_body).getVisibility());
        compose.ok(null);
        WebActivity web = started();
        pageFinished(web);
        assertTrue(url(web), url(web).contains("v('txtbdy','Swap Tue/Thu?');"));

        OwaHelper.mailAction = OwaHelper.ComposeMode.REPLY;
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.body)).setText("Fine");
        compose.ok(null);
        web = started();
        pageFinished(web);
        // In REPLY mode the typed text comes first and the reply body follows after a newline,
        // which the script holds escaped as backslash-n.
        assertTrue(url(web), url(web).contains("v('txtbdy','Fine\\nSwap Tue/Thu?');"));
    }

    @Test
    public void unresolvedNamePicksACandidateIntoTo() {
        WebActivity web = send("bob; a@x.test", false);
        pageFinished(web);
        pageFinished(web);
        // After the message comes a newline-separated list: the unresolved name, then one
        // candidate per line as Name [address].
        bridge(web).mailNotResolved("The name could not be resolved.", "bob\nBob One [bob1@x.test]\nBob Two [bob2@x.test]");
        idle(0);
        returnToCompose(web);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(1);
        assertEquals("bob2@x.test; a@x.test", ((EditText) compose.findViewById(R.id.to_txt)).getText().toString());
    }

    @Test
    public void attachmentChooserResultReachesThePage() {
        WebActivity web = send("a@x.test", true);
        pageFinished(web);
        // With attachments on, the first page end loads onClkTb('attachfile') instead of the form
        // fill.
        assertEquals("javascript:onClkTb('attachfile');", url(web));
        pageFinished(web);
        final Uri[][] received = new Uri[1][];
        shadowOf(web(web)).getWebChromeClient().onShowFileChooser(web(web), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://127.0.0.1/file.txt");
        // The chosen file's Uri reaches the page's callback as a one-element array, and 500 ms
        // later WebActivity loads the script that submits the attach form.
        shadowOf(web).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, received[0][0]);
        idle(500);
        assertTrue(url(web).endsWith("attach.form.submit();"));
        pageFinished(web);
        // After the submit's page end, pressing the dialog's negative button leads the next page
        // end on to the form fill.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        pageFinished(web);
        assertTrue(url(web).contains("v('txtto','a@x.test')"));
    }

    private WebActivity calendar() {
        // WebActivity is built without an intent here; the target set just before is what sends it
        // to the calendar.
        OwaHelper.setTarget(OwaHelper.OwaAction.CALENDAR, "");
        return Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    @Test
    public void dayArrowsStepAcrossAMonthEnd() {
        WebActivity web = calendar();
        web.date(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January; the script gets months counted from 1,
        // so January 31 becomes onClkD(2024,1,31), one day right gives February 1 and two days
        // left from there give January 30.
        picker.updateDate(2024, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("javascript:onClkD(2024,1,31);", url(web));
        web.right(null);
        assertEquals("javascript:onClkD(2024,2,1);", url(web));
        web.left(null);
        web.left(null);
        assertEquals("javascript:onClkD(2024,1,30);", url(web));
    }

    @Test
    public void calendarPageShowsItsButtonsAndFolders() {
        WebActivity web = calendar();
        pageFinished(web);
        OwaScriptBridge bridge = bridge(web);
        assertEquals(bridge.addMonthView() + bridge.removeFrame(true), url(web));
        // Folder names and URLs come as two newline-separated lists in the same order, so item 1,
        // Team, pairs with the URL ending id=B.
        bridge.calendarFolders("Calendar\nTeam", OWA + "?ae=Folder&t=IPF.Appointment&id=A\n"
                + OWA + "?ae=Folder&t=IPF.Appointment&id=B");
        // The call with -1 and false comes first; then buttons 1, 3 and 6 are turned on, and after
        // showWebView and 100 ms the views listed below are checked.
        bridge.toolbarButton(-1, false);
        for (int button : new int[]{1, 3, 6})
            bridge.toolbarButton(button, true);
        bridge.showWebView();
        idle(100);
        int[] shown = {R.id.date, R.id.new_appt, R.id.left, R.id.right, R.id.web};
        int[] hidden = {R.id.save, R.id.delete, R.id.invite, R.id.send_update, R.id.add_device};
        for (int id : shown)
            assertEquals(View.VISIBLE, web.findViewById(id).getVisibility());
        for (int id : hidden)
            assertEquals(View.GONE, web.findViewById(id).getVisibility());
        web.calendar_folder(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Team", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(OWA + "?ae=Folder&t=IPF.Appointment&id=B", url(web));
    }

    @Test
    public void addToDeviceCalendarInsertsTheEvent() {
        WebActivity web = calendar();
        web.add_device(null);
        assertEquals(bridge(web).getEventPars(), url(web));
        // After the title and two more strings come year, month counted from 1, day and minutes
        // after midnight for the start, then the same four for the end.
        bridge(web).eventPars("Review", "Room 1", "Notes", 2024, 3, 5, 600, 2024, 3, 5, 630);
        Intent insert = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Review", insert.getStringExtra(CalendarContract.Events.TITLE));
        Calendar begin = Calendar.getInstance();
        begin.clear();
        // Month 3 counted from 1 is Calendar month 2, March, and 600 minutes is 10:00 in the
        // default time zone; the end at 630 minutes lies 30 minutes later.
        begin.set(2024, 2, 5, 10, 0);
        assertEquals(begin.getTimeInMillis(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin.getTimeInMillis() + 30 * 60000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }
}
