package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * MainActivity's jobs through its state machine: the page's part is played by onPageFinished and
 * the bridge's @JavascriptInterface methods.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    static final String URL = "http://127.0.0.1:8080/owa/";
    static final String LOGON = URL + "auth/logon.aspx?url=x";
    static final String ERROR = "The user name or password you entered isn't correct.";
    private SharedPreferences.Editor prefs;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private OwaScriptBridge bridge;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Settings2 and OwaHelper hold static state, so each test clears all four account slots
        // and the login state an earlier test left.
        for (int i = 0; i < 4; i++) {
            Settings2.urls[i] = Settings2.usernames[i] = Settings2.passwords[i] = "";
            Settings2.authUsernames[i] = Settings2.authPasswords[i] = Settings2.aliases[i] = "";
        }
        Settings2.urls[0] = URL;
        Settings2.selectedAccount = 0;
        Settings2.usePin = false;
        Settings2.disableConnectionCheck = true;
        Arrays.fill(OwaHelper.serverVersions, OwaHelper.OwaVersion.OWA2010);
        OwaHelper.loggedIn = false;
        OwaHelper.contactFolders.clear();
        prefs = context.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE).edit();
        // The stored account has only a URL; start() supplies the user name and password after the
        // settings open.
        Settings2.saveSettings(context, prefs);
        prefs.commit();
    }

    /** The first start opens the settings; they come back with the account, which logs in. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings2.usernames[0] = "user";
        Settings2.passwords[0] = "secret";
        // Answering the settings activity with RESULT_OK carries on with the credentials set just
        // above.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        web = activity.findViewById(R.id.web);
        client = shadowOf(web).getWebViewClient();
        // The bridge is the object registered under "android", the name the page scripts call.
        bridge = (OwaScriptBridge) shadowOf(web).getJavascriptInterface("android");
    }

    /**
     * Each bridge script method returns the javascript: URL it loads, so comparing with last()
     * shows which step ran.
     */
    private String last() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forms login, then a list page with three rows: unread, with an attachment, replied. */
    private void showList() {
        start();
        // The logon page makes the bridge fill the form; the mailbox page after it asks for the
        // list.
        client.onPageFinished(web, LOGON);
        client.onPageFinished(web, URL);
        bridge.addMessage("?ae=Item&t=IPM.Note&id=A", "bold", "Hello", "Mon 10:00", "Ann", "3 KB", "",
                "<img src=\"msg-unrd.gif\">", "<img src=\"ih.gif\">");
        bridge.addMessage("?ae=Item&t=IPM.Note&id=B", "", "Report", "Sun", "Bob", "90 KB",
                "<img src=\"attach.gif\">", "<img src=\"msg-rd.gif\">", "");
        bridge.addMessage("?ae=Item&t=IPM.Note&id=C", "", "Re: Lunch", "Sat", "Cy", "2 KB", "",
                "<img src=\"msg-rpl.gif\">", "");
        // These flags give the paging that listPageShowsRowsUnreadCountAndPaging checks: first and
        // previous hidden, next and last shown.
        bridge.listLoaded(false, false, true, true, false, "");
        // listLoaded's view work is posted to the main looper; idling runs it before the asserts.
        idle();
    }

    private static AlertDialog lastAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void formsLoginLoadsLoginScriptThenListScript() {
        start();
        assertEquals(URL, last());
        client.onPageFinished(web, LOGON);
        assertEquals(bridge.login(), last());
        assertTrue(last().contains("'user'") && last().contains("'secret'") && last().contains("chkBsc"));
        bridge.setServerVersion("OWA2010");
        client.onPageFinished(web, URL + "?ae=Folder&t=IPF.Note");
        assertEquals(bridge.getMessageList(), last());
        // submitUrl is set to the account's URL once the list script runs.
        assertEquals(URL, Settings2.submitUrl);
    }

    @Test
    public void office365StepsWithTwoStepCodeLoadTheListScript() {
        start();
        client.onPageFinished(web, "https://127.0.0.1/common/oauth2/authorize");
        bridge.setServerVersion("OFFICE365");
        bridge.validateUsername();
        idle();
        assertEquals(bridge._owa365Next(), last());
        client.onPageFinished(web, "https://127.0.0.1/common/login");
        // The sign-in script after the login page runs from a delayed post, which this five-second
        // idle lets through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(bridge._owa365Signin(), last());
        bridge.validatePassword();
        idle();
        assertEquals(bridge._owa365Next(), last());
        client.onPageFinished(web, "https://127.0.0.1/common/login");
        assertEquals(bridge.checkOffice365Login(), last());
        bridge.showPinDialog();
        idle();
        // The PIN dialog's form holds the code field first and the button that submits it second.
        ViewGroup form = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("123456");
        form.getChildAt(1).performClick();
        assertEquals(bridge.twoStepLogin("123456"), last());
        client.onPageFinished(web, URL + "?realm=x");
        assertEquals(bridge.getMessageList(), last());
    }

    @Test
    public void listPageShowsRowsUnreadCountAndPaging() {
        showList();
        LinearLayout list = activity.findViewById(R.id.messageListVert);
        assertEquals(3 + 1, list.getChildCount()); // three rows and the spacer above the ad
        // Only row A carries the unread icon.
        assertEquals(1, Settings2.unreadCount);
        assertTrue(OwaHelper.loggedIn);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.page_first).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.page_prev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_next).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_last).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageList).getVisibility());
    }

    @Test
    public void logonErrorRetriesOnceThenShowsIt() {
        start();
        client.onPageFinished(web, LOGON);
        client.onPageFinished(web, LOGON + "&reason=2"); // falls back to the form once
        assertEquals(bridge.login(), last());
        // The second reason=2 page does not fall back again but asks the list script, which
        // reports the error.
        client.onPageFinished(web, LOGON + "&reason=2");
        assertEquals(bridge.getMessageList(), last());
        bridge.loginFailed(ERROR);
        idle();
        // A first failure with a message reloads the start URL instead of alerting, and keeps the
        // message.
        assertEquals(URL, last());
        assertNull(lastAlert());
        // the retry lands on a plain logon page: no error row, so the script reports no message
        client.onPageFinished(web, LOGON);
        assertEquals(bridge.getMessageList(), last());
        bridge.loginFailed("");
        idle();
        // An empty report shows the message kept from the earlier failure.
        assertEquals(ERROR, shadowOf(lastAlert()).getMessage().toString());
    }

    @Test
    public void deleteTicksExactlyTheSelectedRows() {
        showList();
        // Selection is set on the bridge's list directly; refreshMessageList redraws the rows from
        // it.
        bridge.messageList.get(0).selected = true;
        bridge.messageList.get(2).selected = true;
        activity.refreshMessageList();
        idle();
        activity.tools(null);
        shadowOf(lastAlert()).clickOnItem(1); // delete
        // The script names exactly rows A and C, in list order, and ends by clicking the delete
        // header link.
        assertTrue(last().contains("var n=['?ae=Item&t=IPM.Note&id=A','?ae=Item&t=IPM.Note&id=C']"));
        assertTrue(last().endsWith(bridge.idOnClickRaw("lnkHdrdelete") + "})();"));
        // After the delete the page finishes again and the list is asked for anew.
        client.onPageFinished(web, URL);
        assertEquals(bridge.getMessageList(), last());
    }

    @Test
    public void favouriteFolderPickedLoadsChangeFolder() {
        // A saved favourite puts itself first in the folder dialog.
        prefs.putString("fav_folder0", "Deleted Items").commit();
        showList();
        activity.folder(null);
        assertEquals(bridge.fillFolders(0), last());
        bridge.setFolders("Inbox (1)\nDeleted Items\nSent Items");
        bridge.selectFolder(0);
        idle();
        assertEquals(3, shadowOf(lastAlert()).getItems().length); // favourite, all folders, set favourites
        shadowOf(lastAlert()).clickOnItem(0);
        // Deleted Items is index 1 in the list setFolders gave, so the change goes to folder 1.
        assertEquals(bridge.changeFolder("selbrfld", 1, "lnkGotoFldr"), last());
    }

    @Test
    public void optionsPageEntriesShowAndOpenTheirPage() {
        showList();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        assertEquals(URL + "?ae=Options&t=About", last());
        client.onPageFinished(web, last());
        assertEquals(bridge.getOptions(), last());
        // Names and page keys come as parallel newline-separated lists: Out of Office pairs with
        // Oof.
        bridge.optionsRead("Messaging\nOut of Office", "Messaging\nOof");
        // The options dialog shows once the next page finishes; its items keep the names' order.
        client.onPageFinished(web, URL + "?ae=Folder&t=IPF.Note");
        idle();
        assertEquals("Out of Office", shadowOf(lastAlert()).getItems()[1].toString());
        shadowOf(lastAlert()).clickOnItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // Picking the entry opens WebActivity on ?ae=Options&t= plus that entry's key.
        assertEquals(URL + "?ae=Options&t=Oof", OwaHelper.currentUrl);
    }

    @Test
    public void contactFoldersShowInTheSourceDialog() {
        showList();
        activity.contacts(null);
        client.onPageFinished(web, last());
        assertEquals(bridge.getContactFolders(), last());
        // Folder ids and names are parallel newline-separated lists.
        bridge.contactFoldersRead("LgAAAA1\nLgAAAA2", "Contacts\nFriends");
        idle();
        client.onPageFinished(web, last());
        idle();
        CharSequence[] items = shadowOf(lastAlert()).getItems();
        // Two fixed entries come before the two folders, so Friends is item 3.
        assertEquals(4, items.length);
        assertEquals("Friends", items[3].toString());
    }

    @Test
    public void messageAfterTheTrialShowsTheUnlockDialog() {
        // 8 * 24 * 3600000 ms puts the trial start eight days back, while the launch is now.
        prefs.putLong("trial_date", System.currentTimeMillis() - 8 * 24 * 3600000L)
                .putLong("launch_date", System.currentTimeMillis()).commit();
        showList();
        LinearLayout list = activity.findViewById(R.id.messageListVert);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.not_unlocked), shadowOf(dialog).getTitle().toString());
        assertFalse(OwaHelper.unlocked);
        // No activity is started: the message is not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
