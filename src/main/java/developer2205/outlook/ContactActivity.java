/*
 * Shows contacts taken either from the device or from an OWA page loaded into a hidden-from-view
 * WebView. Device contacts come from OwaHelper.loadContactsAsync on another thread. For the OWA
 * sources, the bridge's script reads the page rows into OwaHelper.addressBookContacts after every
 * page load. Both routes end in refreshContacts, which posts showContacts to the main thread.
 * showContacts rebuilds every row from the shared list under that list's lock, keeping only
 * entries that match the lower-case filter. When OwaHelper.recipientType is not NONE, a click
 * ticks an entry and OK returns RESULT_OK. Otherwise a click composes mail to a device contact, or
 * opens the OWA contact in WebActivity, whose RESULT_OK composes to that page's title.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Locale;

/**
 * Lists contacts from the device, the OWA address book or an OWA contact folder.
 */
public class ContactActivity extends Activity {

    /**
     * Request code for the WebActivity started from contactClick; onActivityResult acts only on
     * results carrying it.
     */
    private static final int ACTIVITY_CONTACT = 4;

    private final String tag = ContactActivity.class.getSimpleName();
    private final Handler handler = new Handler();
    private final OwaScriptBridge jsBridge = new OwaScriptBridge(this);

    private ProgressBar progressBar;
    private WebView webView;
    private LinearLayout contactList;
    /**
     * Lower-case text a contact's name or address must contain; the empty string matches every
     * entry, because contains("") is always true.
     */
    private String filter = "";

    // picking recipients: a click ticks or unticks the entry
    private final View.OnClickListener checkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessageEntry entry = (MessageEntry) v.getTag();
            // The tag is the MessageEntry that createView bound to this row; after toggling it,
            // the whole list is rebuilt so the tick shows.
            entry.selected = !entry.selected;
            showContacts();
        }
    };

    // from the main screen: a click opens the contact
    private final View.OnClickListener contactClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessageEntry entry = (MessageEntry) v.getTag();
            // A device contact goes straight to compose and returns; the two OWA sources record
            // their target for WebActivity and then reach startActivityForResult below.
            switch (OwaHelper.contactSource) {
                case DEVICE_CONTACT:
                    compose(entry.getDisplayName());
                    return;
                case ADDRESS_BOOK:
                    OwaHelper.setTarget(OwaHelper.OwaAction.CONTACT, entry.name);
                    break;
                case FOLDER:
                    OwaHelper.setTarget(OwaHelper.OwaAction.FOLDER_CONTACT, entry.name);
                    break;
            }
            startActivityForResult(new Intent(ContactActivity.this, WebActivity.class), ACTIVITY_CONTACT);
        }
    };

    /**
     * After each finished page, getContacts' script calls the bridge's contacts(), which refills
     * addressBookContacts and calls refreshContacts.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            OwaHelper.logDebug(tag, "onPageFinished:" + url);
            // every page of the folder (first load or search result) is read into the list
            webView.loadUrl(jsBridge.getContacts());
        }
    };

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(tag, "onCreate");

        Settings2.applyTheme(this, true);
        setContentView(R.layout.activity_contact);
        setTitle(OwaHelper.selectedFolderName);

        progressBar = findViewById(R.id.webprogress);
        webView = findViewById(R.id.web);
        contactList = findViewById(R.id.contactList);
        Button okButton = findViewById(R.id.ok);
        // With no recipient field to fill, the screen only browses, so there is nothing for OK to
        // confirm.
        if (OwaHelper.recipientType == OwaHelper.RecipientField.NONE)
            okButton.setVisibility(View.GONE);

        // JavaScript and the "android" interface let the bridge's scripts run in the page and call
        // back into Java.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(Settings2.userAgent);
        webView.addJavascriptInterface(jsBridge, "android");
        webView.setWebViewClient(webViewClient);

        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                SearchHelper.showSearchDialog(this, SearchHelper.SearchType.CONTACTS);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OwaHelper.logDebug(tag, "onActivityResult.requestCode:" + Integer.toString(requestCode)
                + ",resultCode:" + Integer.toString(resultCode));
        // the contact page's new-mail button: compose to the contact named by the page title
        if (requestCode == ACTIVITY_CONTACT && resultCode == RESULT_OK)
            compose(OwaHelper.pageTitle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // asked by loadContactsAsync
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // No list will arrive without the permission, so the spinner is stopped before the
            // alert.
            progressBar.setVisibility(View.INVISIBLE);
            OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.permission_contacts_needed));
        }
    }

    public void ok(View view) {
        // Ticked entries stay marked on the shared MessageEntry objects; only the result code is
        // sent back.
        setResult(RESULT_OK);
        finish();
    }

    void searchContacts(String text) {
        if (OwaHelper.contactSource == OwaHelper.ContactSource.DEVICE_CONTACT) {
            filter = text.toLowerCase(Locale.ENGLISH);
            showContacts();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The page's form submit loads a result page, and its onPageFinished reads the rows
            // again.
            webView.loadUrl(jsBridge.searchAddressBook(text));
        }
    }

    void clearSearch() {
        filter = "";
        // Device contacts only need redrawing; an OWA page search is undone by loading the folder
        // URL again.
        if (OwaHelper.contactSource == OwaHelper.ContactSource.DEVICE_CONTACT)
            showContacts();
        else
            loadContacts();
    }

    /**
     * Called from the loader thread and the bridge when the list has been filled.
     */
    void refreshContacts() {
        // The loader thread and the JavaScript bridge call this off the main thread, and views may
        // only be changed on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showContacts();
            }
        });
    }

    private void loadContacts() {
        progressBar.setVisibility(View.VISIBLE);
        if (OwaHelper.contactSource == OwaHelper.ContactSource.DEVICE_CONTACT) {
            OwaHelper.ProgressListener progressListener = new OwaHelper.ProgressListener() {
                @Override
                public void onProgress(final double progress) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The progress is scaled to the bar's 0–100 range; for example, 0.375
                            // becomes 37, because the cast truncates.
                            progressBar.setProgress((int) (progress * 100));
                        }
                    });
                }
            };
            OwaHelper.DoneCallback doneCallback = new OwaHelper.DoneCallback() {
                @Override
                public void call() {
                    refreshContacts();
                }
            };
            OwaHelper.loadContactsAsync(this, progressListener, doneCallback);
        } else {
            webView.loadUrl(OwaHelper.selectedFolderUrl);
        }
    }

    private void showContacts() {
        // Hidden on every redraw, which marks the end of a load or search.
        progressBar.setVisibility(View.INVISIBLE);
        contactList.removeAllViews();
        boolean picking = OwaHelper.recipientType != OwaHelper.RecipientField.NONE;
        List<MessageEntry> contacts = OwaHelper.contactSource == OwaHelper.ContactSource.DEVICE_CONTACT
                ? OwaHelper.deviceContacts : OwaHelper.addressBookContacts;
        // The bridge's contacts() holds this same lock while clearing and refilling
        // addressBookContacts, so the loop never walks a half-filled list.
        synchronized (contacts) {
            for (MessageEntry entry : contacts) {
                // While picking, a row click toggles the tick; otherwise it opens the contact. The
                // check box is always wired to checkClick.
                if (entry.contactName.toLowerCase(Locale.ENGLISH).contains(filter)
                        || entry.address.toLowerCase(Locale.ENGLISH).contains(filter))
                    contactList.addView(entry.createView(this, picking, picking ? checkClick : contactClick,
                            null, checkClick, null));
            }
        }
    }

    private void compose(String to) {
        // Only To is filled; NEW_MAIL_CONTENT keeps the bridge's cmdNewMail from appending
        // replyFields.body to the empty body.
        OwaHelper.composeFields = new TextFields(to, "", "", "", "");
        OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL_CONTENT;
        startActivity(new Intent(this, ComposeActivity.class));
    }
}
