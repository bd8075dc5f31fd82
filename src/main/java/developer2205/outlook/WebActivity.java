/*
 * Drives an Outlook Web App page inside a WebView as a chain of scripted steps, so the app can
 * send or save mail, attach files, edit calendar entries, contacts, options and folders.
 * OwaHelper.currentTarget is the shared state of that chain: loadPage sets it before loading a URL
 * or a javascript: snippet, and onPageFinished reads it to pick the next step or to finish the
 * activity. Toolbar buttons come in pairs, and each visibility change touches both members of a
 * pair; onCreate sets them per target and updateToolbarButton changes them later. Attachments go
 * from the chrome client's file chooser through onActivityResult with request code 7, then a form
 * submit and a prompt for more files. The caller gets RESULT_CANCELED unless new_mail, a saved
 * mail or setResultAndStop sets another result before finishing.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Hosts one WebView whose scripted flow depends on static state in OwaHelper and Settings2. That
 * state must be set before the activity starts, above all OwaHelper.currentTarget and
 * OwaHelper.currentUrl, which onCreate reads to pick the first page.
 */
public class WebActivity extends Activity {

    private final String tag = WebActivity.class.getSimpleName();

    /**
     * Both fields hold this activity, so the anonymous listeners and clients below can pass it on
     * without a qualified this.
     */
    private final Context context = this;
    private final WebActivity activity = this;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It is used for the delayed steps and to move calls from other threads onto
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onCreate as the "android" JavaScript interface. It also builds the script URLs
     * passed to loadPage and holds the calendar folder names and hrefs.
     */
    private final OwaScriptBridge jsBridge = new OwaScriptBridge(this);

    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Each action has two buttons, one without a 2 suffix and one with it, and the code changes
     * them together. The toolbar layout then matches whichever of the two scroll rows
     * Settings2.updateTabLayout shows.
     */
    private ImageButton backButton, backButton2,
            saveButton, sendUpdateButton, addDeviceButton, leftButton, rightButton,
            calendarFolderButton, leftButton2, rightButton2;
    private ImageButton newMailButton, newApptButton, dateButton, deleteButton;
    private Button saveButton2, sendUpdateButton2, addDeviceButton2, calendarFolderButton2;
    private Button newMailButton2, newApptButton2, dateButton2, deleteButton2;
    private MultiAutoCompleteTextView toText;
    private RelativeLayout belowLayout, inviteLayout;
    private HorizontalScrollView toolbarScroll, toolbarTextScroll;

    /**
     * These are the pending file-chooser callbacks, one for a single Uri and one for a Uri array.
     * Each is set to null after it gets a value, so no callback is answered twice.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> fileCallbacks;

    /**
     * This is the date shown in the calendar, set to today in onCreate. The month is 0-based as in
     * java.util.Calendar, and loadCalendarDate adds 1 before passing it to the page.
     */
    private int year, month, day;
    /**
     * Set to true only for the CONTACT, FOLDER_CONTACT and CALENDAR start targets. When true,
     * onReceivedTitle replaces the activity title with the page's title.
     */
    private Boolean titleFromPage = false;
    /**
     * chooserOpened tells the five-second attach watchdog whether a file chooser appeared.
     * inviteMode mirrors whether the invite recipient row is shown, and save() uses it to choose
     * between inviting and saving.
     */
    private boolean chooserOpened = false, inviteMode = false;
    /**
     * Counts the toolbar buttons made visible through updateToolbarButton. Only the -1 hide code
     * resets it, and hiding a single button leaves it unchanged. applyButtonIcons uses it to
     * choose the toolbar layout.
     */
    private int buttonCount = 0;

    /**
     * Takes a View so it can serve as a click handler. It reloads with the current target
     * unchanged, so onPageFinished treats the resulting load as one more step of that same target.
     */
    public void add_device(View view) {
        loadPage(OwaHelper.currentTarget, jsBridge.getEventPars());
    }

    /**
     * Finishes without changing the result, so the caller keeps whatever result was last set, by
     * default RESULT_CANCELED.
     */
    public void back(View view) {
        stopActivity("back");
    }

    /**
     * Does nothing until the bridge has collected at least one calendar folder. No dialog opens
     * while the list is empty.
     */
    public void calendar_folder(View view) {
        if (jsBridge.calendarFolderNames.size() == 0)
            return;

        // The dialog index selects the href at the same position, so calendarFolderNames and
        // calendarFolderHrefs must stay parallel lists of equal order.
        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadPage(OwaHelper.OwaAction.CALENDAR, jsBridge.calendarFolderHrefs.get(which));
            }
        };
        // Copies the names into a new list, so the dialog never holds the bridge's own list.
        List<String> itemNames = new ArrayList<>();
        for (String item : jsBridge.calendarFolderNames)
            itemNames.add(item);

        OwaHelper.showListDialog(getString(R.string.select_calendar), this, selectListener, null, itemNames, null);
    }

    /**
     * The picker opens on the stored date. A chosen date replaces year, month and day, with the
     * month 0-based as the picker reports it, and then loads that day in the calendar.
     */
    public void date(View view) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int y, int m, int d) {
                year = y;
                month = m;
                day = d;
                loadCalendarDate();
            }
        };
        new DatePickerDialog(this, listener, year, month, day).show();
    }

    public void delete(View view) {
        OwaHelper.logDebug(tag, "delete");
        // Runs the page's delete toolbar action under CALENDAR_DELETE. If the script makes the
        // page navigate, the next finished load closes the activity.
        loadPage(OwaHelper.OwaAction.CALENDAR_DELETE, "javascript:onClkTb('delete');");
    }

    public void delete_to(View view) {
        toText.setText("");
    }

    /**
     * Steps back one day through Calendar, so month and year boundaries roll over. For example,
     * from day 1 of month 2 in a non-leap year, Calendar.add gives day 28 of month 1.
     */
    public void left(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.add(Calendar.DATE, -1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        loadCalendarDate();
    }

    /**
     * Uses currentTarget rather than a new target, so the new-appointment page is handled by the
     * same onPageFinished case as the current view.
     */
    public void new_appt(View view) {
        OwaHelper.logDebug(tag, "new_appt");
        loadPage(OwaHelper.currentTarget, "javascript:onClkTb('newappt');");
    }

    /**
     * This is the one button that sets RESULT_OK itself before finishing.
     */
    public void new_mail(View view) {
        setResult(Activity.RESULT_OK);
        stopActivity("new_mail");
    }

    /**
     * Handles two request codes: 7 from openFileChooser for an attachment, and 3 from to() for
     * contact selection. Any other code is ignored.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OwaHelper.logDebug(tag, "onActivityResult." + "requestCode:" + Integer.toString(requestCode)
                + ",resultCode:" + Integer.toString(resultCode));
        // attachment file returned
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // bring the attachment to the OWA form
                    if (fileCallback != null) {
                        // The single-Uri callback gets the returned Uri directly. The array
                        // callback gets a one-element array, or null if parsing the data string
                        // throws, for example when it is null.
                        fileCallback.onReceiveValue(data.getData());
                        // Cleared after delivery so a later openFileChooser does not answer a
                        // callback the WebView has already consumed.
                        fileCallback = null;
                    } else if (fileCallbacks != null) {
                        Uri uri[] = null;
                        try {
                            uri = new Uri[]{Uri.parse(data.getDataString())};
                        } catch (Exception ignored) {
                        }
                        fileCallbacks.onReceiveValue(uri);
                        fileCallbacks = null;
                    }
                }
                // submit the form
                OwaHelper.logDebug(tag, "NEW_MAIL_ATTCH_ADD");
                // Runs even when data is null. After 500 ms it submits the attach form under
                // NEW_MAIL_ATTCH_ADD, so the page load that follows calls promptForMoreAttachments
                // from onPageFinished.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_ADD,
                                "javascript:attach=document.getElementById('attach');" +
                                        "if (attach!=undefined) attach.form.submit();");
                    }
                }, 500);
            } else {
                // On cancel, any pending callback is answered with null so the WebView's file
                // input is released. The prompt is then shown directly, because no page load
                // follows here.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                } else if (fileCallbacks != null) {
                    fileCallbacks.onReceiveValue(null);
                    fileCallbacks = null;
                }
                OwaHelper.logDebug(tag, "promptForMoreAttch");
                promptForMoreAttachments();
            }
        }
        // contact address selected
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // Appends the chosen contacts to the field. The "; " separator is added only when
                // the field already has text. For example, "a" plus a selection "b" gives "a; b",
                // while an empty field gives just "b".
                String address = toText.getText().toString();
                if (address.length() > 0)
                    address += "; ";
                address += OwaHelper.joinSelectedContacts();
                toText.setText(address);
            }
        }
    }

    /**
     * Rebuilds the toolbar layout when the orientation changes, because applyButtonIcons reads the
     * current orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyButtonIcons();
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(tag, "onCreate");

        // The theme is applied before setContentView so the inflated views use it.
        Settings2.applyTheme(this, true);
        setContentView(R.layout.activity_web);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);

        this.progressBar = findViewById(R.id.webprogress);
        this.webView = findViewById(R.id.web);
        this.backButton = findViewById(R.id.back);
        this.backButton2 = findViewById(R.id.back2);
        this.saveButton = findViewById(R.id.save);
        this.saveButton2 = findViewById(R.id.save2);
        this.sendUpdateButton = findViewById(R.id.send_update);
        this.sendUpdateButton2 = findViewById(R.id.send_update2);
        this.addDeviceButton = findViewById(R.id.add_device);
        this.addDeviceButton2 = findViewById(R.id.add_device2);
        this.newMailButton = findViewById(R.id.new_mail);
        this.newApptButton = findViewById(R.id.new_appt);
        this.dateButton = findViewById(R.id.date);
        this.deleteButton = findViewById(R.id.delete);
        this.newMailButton2 = findViewById(R.id.new_mail2);
        this.newApptButton2 = findViewById(R.id.new_appt2);
        this.dateButton2 = findViewById(R.id.date2);
        this.deleteButton2 = findViewById(R.id.delete2);
        this.belowLayout = findViewById(R.id.layoutBelow);
        this.inviteLayout = findViewById(R.id.invite);
        this.toolbarScroll = findViewById(R.id.toolbar);
        this.toolbarTextScroll = findViewById(R.id.toolbarText);
        this.leftButton = findViewById(R.id.left);
        this.leftButton2 = findViewById(R.id.left2);
        this.rightButton = findViewById(R.id.right);
        this.rightButton2 = findViewById(R.id.right2);
        this.calendarFolderButton = findViewById(R.id.calendar_folder);
        this.calendarFolderButton2 = findViewById(R.id.calendar_folder2);

        this.toText = findViewById(R.id.to_txt);
        try {
            // Sorts the shared Settings2.addressBook array in place, then uses it for
            // autocomplete. A null or empty book, or any exception, leaves the field without
            // suggestions.
            String[] addrLines = Settings2.addressBook;
            if (addrLines != null)
                if (addrLines.length > 0) {
                    // add autocomplete addresses
                    Arrays.sort(addrLines);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_dropdown_item_1line, addrLines);
                    toText.setAdapter(adapter);
                    // The semicolon tokenizer lets each address after a ";" be completed on its
                    // own, matching the "; " separator used in onActivityResult.
                    toText.setTokenizer(new OwaHelper.SemicolonTokenizer());
                }
        } catch (Exception ignored) {
        }

        // JavaScript must be on, because every step after the first load is a javascript: URL and
        // the bridge is reached from page script.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setUserAgentString(Settings2.userAgent);
        // Exposes jsBridge to page scripts under the name "android". The scripts built by the
        // bridge can then call back into the app.
        this.webView.addJavascriptInterface(jsBridge, "android");
        this.webView.setWebViewClient(webViewClient);
        this.webView.setWebChromeClient(chromeClient);

        // Each start target loads OwaHelper.currentUrl under the matching action and sets a title.
        // A target not listed here loads nothing, and the WebView stays empty.
        this.titleFromPage = false;
        switch (OwaHelper.currentTarget) {
            case MANAGE_FOLDERS:
                setTitle(getString(R.string.menu_manage_folders));
                loadPage(OwaHelper.OwaAction.MANAGE_FOLDERS, OwaHelper.currentUrl);
                break;
            case OPTIONS:
                setTitle(getString(R.string.menu_options));
                loadPage(OwaHelper.OwaAction.OPTIONS, OwaHelper.currentUrl);
                break;
            case CONTACT:
                this.titleFromPage = true;
                setTitle(getString(R.string.contact));
                loadPage(OwaHelper.OwaAction.CONTACT, OwaHelper.currentUrl);
                break;
            case FOLDER_CONTACT:
                this.titleFromPage = true;
                setTitle(getString(R.string.contact));
                loadPage(OwaHelper.OwaAction.FOLDER_CONTACT, OwaHelper.currentUrl);
                break;
            case NEW_MAIL:
                setTitle(getString(R.string.sending_mail));
                loadPage(OwaHelper.OwaAction.NEW_MAIL, OwaHelper.currentUrl);
                break;
            case NEW_MAIL_ATTCH:
                setTitle(getString(R.string.sending_mail_attch));
                loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH, OwaHelper.currentUrl);
                break;
            case NEW_MAIL_SAVE:
                setTitle(getString(R.string.saving_mail));
                loadPage(OwaHelper.OwaAction.NEW_MAIL_SAVE, OwaHelper.currentUrl);
                break;
            case CALENDAR:
                this.titleFromPage = true;
                setTitle(getString(R.string.calendar));
                loadPage(OwaHelper.OwaAction.CALENDAR, OwaHelper.currentUrl);
                break;
        }

        // Hides every optional button first. The two switches below then show only the buttons
        // fixed by the start target, and updateToolbarButton can show the rest later.
        this.leftButton.setVisibility(View.GONE);
        this.leftButton2.setVisibility(View.GONE);
        this.rightButton.setVisibility(View.GONE);
        this.rightButton2.setVisibility(View.GONE);
        this.sendUpdateButton.setVisibility(View.GONE);
        this.sendUpdateButton2.setVisibility(View.GONE);
        this.addDeviceButton.setVisibility(View.GONE);
        this.addDeviceButton2.setVisibility(View.GONE);
        this.saveButton.setVisibility(View.GONE);
        this.saveButton2.setVisibility(View.GONE);
        this.dateButton.setVisibility(View.GONE);
        this.dateButton2.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.deleteButton2.setVisibility(View.GONE);
        this.newApptButton.setVisibility(View.GONE);
        this.newApptButton2.setVisibility(View.GONE);
        setInviteVisible(false);

        // The new-mail pair is shown only for a single contact or a contact folder.
        switch (OwaHelper.currentTarget) {
            case CONTACT:
            case FOLDER_CONTACT:
                this.newMailButton.setVisibility(View.VISIBLE);
                this.newMailButton2.setVisibility(View.VISIBLE);
                break;
            default:
                this.newMailButton.setVisibility(View.GONE);
                this.newMailButton2.setVisibility(View.GONE);
                break;
        }

        // The day arrows and the calendar-folder picker are shown only for the calendar.
        switch (OwaHelper.currentTarget) {
            case CALENDAR:
                this.leftButton.setVisibility(View.VISIBLE);
                this.leftButton2.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.VISIBLE);
                this.rightButton2.setVisibility(View.VISIBLE);
                this.calendarFolderButton.setVisibility(View.VISIBLE);
                this.calendarFolderButton2.setVisibility(View.VISIBLE);
                break;
            default:
                this.leftButton.setVisibility(View.GONE);
                this.leftButton2.setVisibility(View.GONE);
                this.rightButton.setVisibility(View.GONE);
                this.rightButton2.setVisibility(View.GONE);
                this.calendarFolderButton.setVisibility(View.GONE);
                this.calendarFolderButton2.setVisibility(View.GONE);
                break;
        }
        // The WebView stays invisible until showWebViewDelayed is called.
        this.webView.setVisibility(View.INVISIBLE);
        // buttonCount is still 0 at this point, so applyButtonIcons passes orientation -1 to the
        // tab layout.
        applyButtonIcons();
        // The default result is canceled; only new_mail, a saved mail and setResultAndStop report
        // anything else.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key press is handled here. In the calendar the back key moves back through
        // WebView history and finishes only when there is no history left; for every other target
        // it finishes at once.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            switch (OwaHelper.currentTarget) {
                case CALENDAR:
                    if (this.webView.canGoBack()) {
                        this.webView.goBack();
                    } else {
                        stopActivity("onKeyDown");
                    }
                    break;
                default:
                    stopActivity("onKeyDown");
                    break;
            }
            // Returning true consumes the event, so the system does not also run its own back
            // handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home button finishes the activity, and switch_external opens currentUrl through
     * OwaHelper.openUrl. The method returns true for any item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                stopActivity("actionBarBack");
                break;
            case R.id.switch_external:
                OwaHelper.openUrl(activity, OwaHelper.currentUrl);
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        OwaHelper.logDebug(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        OwaHelper.logDebug(tag, "onStop");
    }

    /**
     * Steps forward one day through Calendar. For example, day 31 of month 11 becomes day 1 of
     * month 0 of the next year.
     */
    public void right(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.add(Calendar.DATE, 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        loadCalendarDate();
    }

    /**
     * The action depends on the current target, and any other target does nothing. For OPTIONS it
     * runs the bridge's save script. For CALENDAR it sends an invite only when the invite row is
     * shown and the recipient field is not empty; otherwise it runs save-and-close.
     */
    public void save(View view) {
        switch (OwaHelper.currentTarget) {
            case OPTIONS:
                OwaHelper.logDebug(tag, "save");
                loadPage(OwaHelper.OwaAction.SAVE_OPTIONS, jsBridge.saveClick());
                break;
            case CALENDAR:
                if (inviteMode && toText.getText().toString().length() > 0) {
                    loadPage(OwaHelper.OwaAction.CALENDAR_INVITE, "javascript:" + "onClkTb('invite');");
                } else {
                    loadPage(OwaHelper.OwaAction.CALENDAR_SAVE, "javascript:" + "onClkTb('saveclose');");
                }
                break;
        }
    }

    public void send_update(View view) {
        OwaHelper.logDebug(tag, "send_update");
        loadPage(OwaHelper.OwaAction.CALENDAR_SEND_UPADTE, "javascript:onClkTb('send');");
    }

    /**
     * Defaults the contact picker to the address book when no folder is selected and marks the
     * recipient as INVITE. Request code 3 routes the result to onActivityResult.
     */
    public void to(View view) {
        if (OwaHelper.selectedFolderUrl.length() == 0)
            OwaHelper.selectedFolderUrl = Settings2.buildUrl(OwaHelper.OwaAction.ADDRESS_BOOK, "");
        if (OwaHelper.selectedFolderName.length() == 0)
            OwaHelper.selectedFolderName = getString(R.string.address_book);
        OwaHelper.recipientType = OwaHelper.RecipientField.INVITE;
        startActivityForResult(new Intent(context, ContactActivity.class), 3);
    }

    /**
     * This client is the state machine of the activity. Each finished load either runs the next
     * script under a new target or finishes for a final target.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            OwaHelper.logDebug(tag, "onPageFinished." + OwaHelper.currentTarget + ":" + url);
            // For example, NEW_MAIL loads the send script under NEW_MAIL_SENT. Its finished load
            // then runs checkSendMailResult under NONE, which has no case here, so the chain
            // stops.
            switch (OwaHelper.currentTarget) {
                case MANAGE_FOLDERS:
                    // Keeps the same target, so each finished load of this target runs the
                    // frame-removal script again.
                    loadPage(OwaHelper.OwaAction.MANAGE_FOLDERS, jsBridge.removeFrame(false));
                    break;
                case OPTIONS:
                    loadPage(OwaHelper.OwaAction.OPTIONS, jsBridge.removeFrame(false));
                    break;
                case NEW_MAIL:
                case NEW_MAIL_ATTCH_CLOSETAB:
                    // send the mail
                    loadPage(OwaHelper.OwaAction.NEW_MAIL_SENT, jsBridge.cmdNewMail(context, "lnkHdrsend"));
                    break;
                case NEW_MAIL_SAVE:
                    // save the mail
                    loadPage(OwaHelper.OwaAction.NEW_MAIL_SAVED, jsBridge.cmdNewMail(context, "lnkHdrsave"));
                    break;
                // Clicks the page's attach-file toolbar item, and the attach tab that loads is
                // then handled as NEW_MAIL_ATTCH_TAB.
                case NEW_MAIL_ATTCH:
                    // wait for attach tab
                    loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_TAB, "javascript:onClkTb('attachfile');");
                    break;
                case CONTACT:
                    loadPage(OwaHelper.OwaAction.CONTACT, jsBridge.removeFrame(false));
                    break;
                case FOLDER_CONTACT:
                    loadPage(OwaHelper.OwaAction.FOLDER_CONTACT, jsBridge.removeFrame(false));
                    break;
                case CALENDAR:
                    // The calendar appends the month-view script to the frame removal. Reloading
                    // with target CALENDAR repeats this on every finished calendar load.
                    loadPage(OwaHelper.OwaAction.CALENDAR, jsBridge.addMonthView() + jsBridge.removeFrame(true));
                    break;
                case CALENDAR_SAVE:
                    stopActivity("SAVE_CALENDAR");
                    break;
                case CALENDAR_DELETE:
                    stopActivity("CALENDAR_DELETE");
                    break;
                case SAVE_OPTIONS:
                    // stop the activity
                    stopActivity("SAVE_OPTIONS");
                    break;
                case NEW_MAIL_ATTCH_TAB:
                    // attach files
                    chooserOpened = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After five seconds, if no chooser appeared and the activity is still
                            // open, it sets the attachment error flag, shows a toast and closes
                            // the tab. That close leads to CLOSETAB, which sends the mail like
                            // NEW_MAIL.
                            if (chooserOpened || activity.isFinishing()) {
                                // file chooser was opened, or the user has left
                                return;
                            }
                            // no file chooser opened. show alert and finish tab
                            OwaHelper.attachmentsError = true;
                            OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, getString(R.string.upload_missing));
                            loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_CLOSETAB, "javascript:onClkTb('done');");
                        }
                    }, 5000);
                    loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_TAB, "javascript:attach=document.getElementById('attach');" +
                            "if (attach!=undefined) attach.click();");
                    break;
                case NEW_MAIL_ATTCH_ADD:
                    // The attach form was submitted in onActivityResult, so the user is asked
                    // whether to add another file.
                    promptForMoreAttachments();
                    break;
                case NEW_MAIL_SENT:
                    // check successful mail submit
                    loadPage(OwaHelper.OwaAction.NONE, jsBridge.checkSendMailResult());
                    break;
                case CALENDAR_INVITE:
                    // The recipients are stored in Settings2 before the invite script runs. The
                    // addresses then show up among the stored addresses.
                    String addresses = toText.getText().toString();
                    Settings2.addAddresses(addresses);
                    loadPage(OwaHelper.OwaAction.CALENDAR_INVITE_SEND, jsBridge.calendarInviteSend(addresses));
                    break;
                case CALENDAR_INVITE_SEND:
                    stopActivity("CALENDAR_INVITE_SEND");
                    break;
                case CALENDAR_SEND_UPADTE:
                    stopActivity("CALENDAR_SEND_UPADTE");
                    break;
                case NEW_MAIL_SAVED:
                    // A saved mail reports RESULT_OK, like the new_mail button.
                    setResult(Activity.RESULT_OK);
                    stopActivity("NEW_MAIL_SAVED");
                    break;
            }
            // Runs after every case, including those that call finish, so the progress bar is
            // hidden after any finished load.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            OwaHelper.logDebug(tag, "onPageStarted." + OwaHelper.currentTarget + ":" + url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the error description as a toast and hides the progress bar. The target is
            // left unchanged.
            OwaHelper.logDebug(tag, "onReceivedError:" + description);
            OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, description);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            OwaHelper.logDebug(tag, "onReceivedSslError.proceed");
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings2.sslProceed = true;
                    handler.proceed();
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ssl_error));
            builder.setPositiveButton(context.getString(R.string.yes), yesListener);
            builder.setNegativeButton(context.getString(R.string.no), noListener);
            builder.setCancelable(false);
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            OwaHelper.logDebug(tag, "shouldOverrideUrlLoading:" + url);
            // open external links in the default web browser
            if (url.contains("redir") && url.contains("URL=")) {
                // extract original url
                String decodedString = "";
                try {
                    String encodedString = url.split("URL=")[1].split("&")[0];
                    decodedString = OwaHelper.decodeUrlComponent(encodedString);
                } catch (Exception ignored) {
                }
                // Returns true only when an activity was started. If decoding fails, the result is
                // empty or no app handles the intent, the method falls through and the WebView
                // loads the link itself.
                if (decodedString.length() > 0) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(decodedString));
                    try {
                        startActivity(urlIntent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
            }

            // Returning false lets the WebView load every other URL in place.
            return false;
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @SuppressLint("NewApi")
        void openFileChooser(ValueCallback<Uri> callback, ValueCallback<Uri[]> callbacks) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;

            if (fileCallbacks != null) {
                fileCallbacks.onReceiveValue(null);
            }
            fileCallbacks = callbacks;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Accepts any MIME type but only openable content, so the result can be read through a
            // content URI.
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_file)), 7);
            chooserOpened = true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console messages are only logged. Returning true marks them as handled by this
            // client.
            String message = consoleMessage.message();
            if (message == null)
                return true;
            OwaHelper.logDebug(tag, "onConsoleMessage:" + message);
            if (message.contains("Uncaught")) {
            }

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // A page alert is shown as a toast instead of the WebView's dialog and hides the
            // progress bar.
            OwaHelper.logDebug(tag, "onJsAlert:" + message);
            OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, message);
            progressBar.setVisibility(View.INVISIBLE);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The progress value from the WebView, in the range 0 to 100, goes straight to the
            // bar.
            progressBar.setProgress(progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Null or empty titles are ignored, so the current title stays.
            if (title == null) return;
            if (title.length() == 0) return;
            OwaHelper.logDebug(tag, "onReceivedTitle:" + title);
            if (titleFromPage) {
                // Keeps the text before the first " - ". For example, "Calendar - Rest" becomes
                // "Calendar". The result is also stored in OwaHelper.pageTitle for code outside
                // this activity.
                int separator = title.indexOf(" - ");
                // separator > 0 rather than >= 0, so a title starting with " - " is kept whole
                // instead of becoming empty.
                if (separator > 0)
                    OwaHelper.pageTitle = title.substring(0, separator);
                else
                    OwaHelper.pageTitle = title;
                setTitle(OwaHelper.pageTitle);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            OwaHelper.logDebug(tag, "onShowFileChooser5.0");
            // Passes null for the single-Uri callback, so only the array callback receives the
            // result. Returning true tells the WebView the app will answer the callback later.
            openFileChooser(null, filePathCallback);
            return true;
        }
    };

    private void loadCalendarDate() {
        // Adds 1 to the 0-based Calendar month for the page script. For example, year Y, month 0
        // and day 5 produce onClkD(Y,1,5).
        OwaHelper.logDebug(tag, "setDate" + Integer.toString(year) + "." + Integer.toString(month + 1) + "." + Integer.toString(day));
        loadPage(OwaHelper.OwaAction.CALENDAR, "javascript:onClkD(" + Integer.toString(year)
                + "," + Integer.toString(month + 1) + "," + Integer.toString(day) + ");");
    }

    private void applyButtonIcons() {
        // Chooses the layout mode from the button count. With no buttons the orientation passed is
        // -1. With one or two buttons the landscape layout is used even in portrait. With three or
        // more the real orientation is used.
        int orientation = getResources().getConfiguration().orientation;
        if (buttonCount == 0)
            orientation = -1;
        else if (buttonCount <= 2)
            orientation = Configuration.ORIENTATION_LANDSCAPE;

        Settings2.updateTabLayout(this.toolbarScroll, this.toolbarTextScroll, this.belowLayout, orientation);
        this.toolbarScroll.setBackgroundColor(Settings2.getBackgroundColor());
        this.toolbarTextScroll.setBackgroundColor(Settings2.getBackgroundColor());

        // The display density is passed so Settings2 can size the icons in pixels for this screen.
        final float scale = this.getResources().getDisplayMetrics().density;
        Settings2.setupIconButton(this, this.backButton, R.drawable.ic_back, scale);
        Settings2.setupIconButton(this, this.sendUpdateButton, R.drawable.ic_mail, scale);
        Settings2.setupIconButton(this, this.addDeviceButton, R.drawable.ic_contact_add, scale);
        Settings2.setupIconButton(this, this.saveButton, R.drawable.ic_save, scale);
        Settings2.setupIconButton(this, this.newMailButton, R.drawable.ic_new_mail, scale);
        Settings2.setupIconButton(this, this.deleteButton, R.drawable.ic_delete, scale);
        Settings2.setupIconButton(this, this.newApptButton, R.drawable.ic_new_appt, scale);
        Settings2.setupIconButton(this, this.leftButton, R.drawable.ic_arrow_left, scale);
        Settings2.setupIconButton(this, this.rightButton, R.drawable.ic_arrow_right, scale);
        Settings2.setupIconButton(this, this.calendarFolderButton, R.drawable.ic_calendar_folder, scale);
        Settings2.setupIconButton(this, this.dateButton, R.drawable.ic_date, scale);

        // The back and arrow buttons use icon setup in both rows. The text-row buttons use
        // setupButton, which matches their Button type.
        Settings2.setupIconButton(this, this.backButton2, R.drawable.ic_back, scale);
        Settings2.setupButton(this, this.sendUpdateButton2, R.drawable.ic_mail, scale);
        Settings2.setupButton(this, this.addDeviceButton2, R.drawable.ic_contact_add, scale);
        Settings2.setupButton(this, this.saveButton2, R.drawable.ic_save, scale);
        Settings2.setupButton(this, this.newMailButton2, R.drawable.ic_new_mail, scale);
        Settings2.setupButton(this, this.deleteButton2, R.drawable.ic_delete, scale);
        Settings2.setupButton(this, this.newApptButton2, R.drawable.ic_new_appt, scale);
        Settings2.setupIconButton(this, this.leftButton2, R.drawable.ic_arrow_left, scale);
        Settings2.setupIconButton(this, this.rightButton2, R.drawable.ic_arrow_right, scale);
        Settings2.setupButton(this, this.calendarFolderButton2, R.drawable.ic_calendar_folder, scale);
        Settings2.setupButton(this, this.dateButton2, R.drawable.ic_date, scale);
    }

    /**
     * Yes reopens the chooser by clicking the attach input again under NEW_MAIL_ATTCH_TAB. No
     * closes the tab under NEW_MAIL_ATTCH_CLOSETAB, whose finished load sends the mail.
     */
    private void promptForMoreAttachments() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // reload attachment tab
                loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_TAB, "javascript:attach=document.getElementById('attach');" +
                        "if (attach!=undefined) attach.click();");
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // submit
                loadPage(OwaHelper.OwaAction.NEW_MAIL_ATTCH_CLOSETAB, "javascript:onClkTb('done');");
            }
        };
        OwaHelper.showConfirmDialog(this, getString(R.string.prompt_for_more), yesListener, noListener);
    }

    /**
     * Only logs the reason and finishes. Any result must be set before this call.
     */
    private void stopActivity(String comment) {
        OwaHelper.logDebug(tag, "stopActivity:" + comment);
        finish();
    }

    /**
     * The target is set before loadUrl so any page load that starts from this URL or script is
     * read under the new target in the client callbacks.
     */
    private void loadPage(OwaHelper.OwaAction target, String url) {
        OwaHelper.currentTarget = target;
        this.webView.loadUrl(url);
    }

    /**
     * Posts to the main-thread handler, so a call from another thread, such as a JavaScript
     * interface thread, still touches views safely. Codes 0 to 7 each select a button group.
     * Showing increments buttonCount once per button; code 6 adds two for its two arrows.
     */
    void updateToolbarButton(final int button, final Boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    // display and update
                    switch (button) {
                        case 0:
                            saveButton.setVisibility(View.VISIBLE);
                            saveButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 1:
                            dateButton.setVisibility(View.VISIBLE);
                            dateButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 2:
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 3:
                            newApptButton.setVisibility(View.VISIBLE);
                            newApptButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 4:
                            setInviteVisible(true);
                            buttonCount++;
                            break;
                        case 5:
                            sendUpdateButton.setVisibility(View.VISIBLE);
                            sendUpdateButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 6:
                            leftButton.setVisibility(View.VISIBLE);
                            leftButton2.setVisibility(View.VISIBLE);
                            buttonCount++;

                            rightButton.setVisibility(View.VISIBLE);
                            rightButton2.setVisibility(View.VISIBLE);
                            buttonCount++;
                            break;
                        case 7:
                            // The add-device pair is shown and counted only on Ice Cream Sandwich
                            // or later. On older versions nothing changes.
                            if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                                addDeviceButton.setVisibility(View.VISIBLE);
                                addDeviceButton2.setVisibility(View.VISIBLE);
                                buttonCount++;
                            }
                            break;
                    }
                } else {
                    // hide and update
                    switch (button) {
                        case 0:
                            saveButton.setVisibility(View.GONE);
                            saveButton2.setVisibility(View.GONE);
                            break;
                        case 1:
                            dateButton.setVisibility(View.GONE);
                            dateButton2.setVisibility(View.GONE);
                            break;
                        case 2:
                            deleteButton.setVisibility(View.GONE);
                            deleteButton2.setVisibility(View.GONE);
                            break;
                        case 3:
                            newApptButton.setVisibility(View.GONE);
                            newApptButton2.setVisibility(View.GONE);
                            break;
                        case 4:
                            setInviteVisible(false);
                            break;
                        case 5:
                            sendUpdateButton.setVisibility(View.GONE);
                            sendUpdateButton2.setVisibility(View.GONE);
                            break;
                        case 6:
                            leftButton.setVisibility(View.GONE);
                            leftButton2.setVisibility(View.GONE);
                            rightButton.setVisibility(View.GONE);
                            rightButton2.setVisibility(View.GONE);
                            break;
                        case 7:
                            addDeviceButton.setVisibility(View.GONE);
                            addDeviceButton2.setVisibility(View.GONE);
                            break;
                        // Only -1 with visible false resets the count and hides every group at
                        // once. -1 with visible true matches no case and only reapplies the
                        // layout.
                        case -1:
                            buttonCount = 0;

                            saveButton.setVisibility(View.GONE);
                            saveButton2.setVisibility(View.GONE);

                            dateButton.setVisibility(View.GONE);
                            dateButton2.setVisibility(View.GONE);

                            deleteButton.setVisibility(View.GONE);
                            deleteButton2.setVisibility(View.GONE);

                            newApptButton.setVisibility(View.GONE);
                            newApptButton2.setVisibility(View.GONE);

                            setInviteVisible(false);

                            sendUpdateButton.setVisibility(View.GONE);
                            sendUpdateButton2.setVisibility(View.GONE);

                            leftButton.setVisibility(View.GONE);
                            leftButton2.setVisibility(View.GONE);

                            rightButton.setVisibility(View.GONE);
                            rightButton2.setVisibility(View.GONE);

                            addDeviceButton.setVisibility(View.GONE);
                            addDeviceButton2.setVisibility(View.GONE);
                            break;
                    }
                }
                // Reapplied after every update, so the layout mode follows the new buttonCount.
                applyButtonIcons();
            }
        });
    }

    /**
     * Sets the result on the main thread. Only RESULT_CANCELED, RESULT_FIRST_USER and RESULT_OK
     * also finish the activity; any other code sets the result and leaves it open.
     */
    void setResultAndStop(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setResult(code);
                switch (code) {
                    case Activity.RESULT_CANCELED:
                        stopActivity("setResultAndStop.RESULT_CANCELED");
                        break;
                    case Activity.RESULT_FIRST_USER:
                        stopActivity("setResultAndStop.RESULT_FIRST_USER");
                        break;
                    case Activity.RESULT_OK:
                        stopActivity("setResultAndStop.RESULT_OK");
                        break;
                }
            }
        });
    }

    /**
     * Shows the WebView, hidden since onCreate, 100 ms after the call.
     */
    void showWebViewDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OwaHelper.logDebug(tag, "showWebView");
                webView.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * Replaces the WebView's layout parameters entirely, filling the parent in both directions.
     * The WebView sits below the invite row when it is shown, or below the progress bar when it is
     * hidden.
     */
    private void setInviteVisible(boolean visible) {
        inviteMode = visible;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (visible) {
            inviteLayout.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.BELOW, R.id.invite);
        } else {
            inviteLayout.setVisibility(View.GONE);
            params.addRule(RelativeLayout.BELOW, R.id.webprogress);
        }
        this.webView.setLayoutParams(params);
    }
}
