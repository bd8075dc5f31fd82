/*
 * Robolectric tests for ContactActivity: listing device contacts, picking recipients for compose,
 * browsing the OWA address book through a WebView script bridge, search, and refusal of the
 * contacts permission. setUp resets the static OwaHelper state that the activity reads when it
 * starts, makes AsyncTask work run inline, registers the in-memory provider under the contacts
 * authority and inserts three people, one of them without an e-mail address. Helpers start the
 * activity, read a row's name and click a row, idling the main looper after each action. Rows are
 * read from the contactList layout in the order they are shown.
 */
package developer2205.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * ContactActivity: device contacts, picking recipients, the OWA address book, search.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** Robolectric has no contacts provider: contacts and their e-mail rows in an in-memory table pair. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * In-memory database created with no file path; it lives only as long as this provider
         * instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the platform constants person() uses: display_name, contact_id
            // and data1; emails.contact_id points at contacts._id.
            db.execSQL("create table contacts (_id integer primary key, display_name text)");
            db.execSQL("create table emails (_id integer primary key, contact_id integer, data1 text)");
            return true;
        }

        private String table(Uri uri) {
            // Only the exact Email.CONTENT_URI maps to emails; any other URI, including a contact
            // URI with an id appended, goes to contacts.
            return uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "emails" : "contacts";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Arguments pass straight to SQLite without grouping; a projection naming a column
            // these tables lack makes the query throw.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI; in a fresh table the first contact,
            // Zoe, gets id 1 and so becomes .../contacts/1.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Settings2.submitUrl = "http://127.0.0.1:8080/owa/";
        // Static fields an earlier test may have changed; for example, the first test leaves
        // composeFields set and mailAction at NEW_MAIL_CONTENT.
        OwaHelper.deviceContacts.clear();
        OwaHelper.addressBookContacts.clear();
        OwaHelper.contactSource = OwaHelper.ContactSource.DEVICE_CONTACT;
        OwaHelper.selectedFolderUrl = "";
        OwaHelper.selectedFolderName = "Device contacts";
        OwaHelper.recipientType = OwaHelper.RecipientField.NONE;
        OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL;
        OwaHelper.composeFields = null;
        OwaHelper.pageTitle = "";
        // the loader's AsyncTask runs at once on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must come before person(), whose inserts go through the resolver to this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Inserted out of name order so that the shown order Adam then Zoe proves sorting; Nina
        // has no address and is expected to be left out.
        person("Zoe Zeta", "zoe@local");
        person("Nina Nomail", null);
        person("Adam Alpha", "adam@local");
    }

    private void person(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri contact = application.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        // A contact without an address gets no e-mail row.
        if (email == null)
            return;
        values = new ContentValues();
        // parseId takes the trailing id from the URI that insert returned, linking the address to
        // its contact.
        values.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContentUris.parseId(contact));
        values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        application.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
    }

    private ContactActivity start(Intent intent) {
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ContactActivity startDevice() {
        // Granted before starting; without it the activity asks for the permission instead of
        // listing contacts.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        return start(null);
    }

    private static LinearLayout list(Activity activity) {
        return activity.findViewById(R.id.contactList);
    }

    /** The name shown in a row (MessageEntry.createView gives the name view id 2). */
    private static String shown(Activity activity, int row) {
        return ((TextView) list(activity).getChildAt(row).findViewById(2)).getText().toString();
    }

    private static void click(Activity activity, int row) {
        ((LinearLayout) list(activity).getChildAt(row)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceContactsWithAddressListSortedAndOpenCompose() {
        ContactActivity activity = startDevice();
        assertEquals(2, list(activity).getChildCount());
        assertEquals("Adam Alpha", shown(activity, 0));
        assertEquals("Zoe Zeta", shown(activity, 1));

        // Clicking Zoe starts compose with the recipient in the form name [address].
        click(activity, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Zoe Zeta [zoe@local]", OwaHelper.composeFields.to);
        assertEquals(OwaHelper.ComposeMode.NEW_MAIL_CONTENT, OwaHelper.mailAction);
    }

    @Test
    public void composeToPicksTwoJoined() {
        // Granted here because ContactActivity is later started from compose's own intent.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        compose.findViewById(R.id.to_btn).performClick();
        Intent intent = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(ContactActivity.class.getName(), intent.getComponent().getClassName());

        // Started with the intent compose sent, so it runs as the picker for that request.
        ContactActivity activity = start(intent);
        click(activity, 0);
        // Adam then Zoe are picked; below, compose receives them in list order, joined by "; ".
        click(activity, 1);
        activity.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        shadowOf(compose).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Adam Alpha [adam@local]; Zoe Zeta [zoe@local]",
                ((EditText) compose.findViewById(R.id.to_txt)).getText().toString());
    }

    @Test
    public void addressBookPageListsEntriesAndOpensContactPage() {
        OwaHelper.contactSource = OwaHelper.ContactSource.ADDRESS_BOOK;
        // Address-book mode with its folder URL; the activity loads that URL and titles itself
        // with the folder name.
        OwaHelper.selectedFolderUrl = Settings2.buildUrl(OwaHelper.OwaAction.ADDRESS_BOOK, "");
        OwaHelper.selectedFolderName = "Address book";
        ContactActivity activity = start(null);
        assertEquals("Address book", activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.web);
        assertEquals(OwaHelper.selectedFolderUrl, shadowOf(web).getLastLoadedUrl());

        // Reporting the page as finished makes the activity load the bridge's getContacts string
        // next.
        shadowOf(web).getWebViewClient().onPageFinished(web, OwaHelper.selectedFolderUrl);
        OwaScriptBridge bridge = (OwaScriptBridge) shadowOf(web).getJavascriptInterface("android");
        assertEquals(bridge.getContacts(), shadowOf(web).getLastLoadedUrl());
        // Each row holds an id, a name, an address and a fourth field; Bob's id "ab/1=" is passed
        // as is to the CONTACT URL below.
        bridge.contacts("[[\"ab/1=\",\"Bob Beta\",\"bob@local\",\"Sales/Room 1\"],"
                + "[\"ab2\",\"Carl Gamma\",\"carl@local\",\"\"]]");
        // Runs any work the bridge callback posted before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(activity).getChildCount());
        assertEquals("Bob Beta", shown(activity, 0));

        click(activity, 0);
        // Clicking an address-book row opens WebActivity for a result, with currentTarget and
        // currentUrl set for that contact.
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(OwaHelper.OwaAction.CONTACT, OwaHelper.currentTarget);
        assertEquals(Settings2.buildUrl(OwaHelper.OwaAction.CONTACT, "ab/1="), OwaHelper.currentUrl);

        // the contact page's new-mail button: the page title names the recipient
        OwaHelper.pageTitle = "Bob Beta";
        // An OK result from the contact page opens compose addressed with the page title alone,
        // with no bracketed address.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(ComposeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bob Beta", OwaHelper.composeFields.to);
    }

    @Test
    public void searchNarrowsDeviceContactsAndClearShowsAll() {
        ContactActivity activity = startDevice();
        // The upper-case query still matches "Zoe Zeta", so matching ignores case.
        activity.searchContacts("ZOE");
        assertEquals(1, list(activity).getChildCount());
        assertEquals("Zoe Zeta", shown(activity, 0));
        // Clearing restores both rows with addresses.
        activity.clearSearch();
        assertEquals(2, list(activity).getChildCount());
    }

    @Test
    public void withoutPermissionAsksAndSaysSo() {
        // Without a grant, starting requests READ_CONTACTS.
        ContactActivity activity = start(null);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial shows the permission_contacts_needed alert and leaves the list empty.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_contacts_needed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, list(activity).getChildCount());
    }
}
