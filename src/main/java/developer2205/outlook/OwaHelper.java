/*
 * Gathers the app's shared static state and its helper routines: dialogs and alerts, string and
 * URL cleanup, password-based string encryption, widget, badge and notification broadcasts, file
 * export, contact loading and favourite-folder selection. Most state sits in public static fields
 * open to any class, such as the target and URL that setTarget keeps in step, the contact lists,
 * and folderNames, whose indexes are what the folder pickers hand to their listeners.
 * deviceContacts is filled on an AsyncTask background thread, so each access to it here takes its
 * monitor. Favourite folders live in four per-account lists chosen by Settings2.selectedAccount;
 * loadFavFolders and saveFavFolders move them to and from SharedPreferences in 64 slots each, and
 * the picker dialogs chain into one another to view or edit them.
 */
package developer2205.outlook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class OwaHelper {

    /**
     * Together with trialActive this decides isTrialExpired; unlocked also gates
     * showFolderSelection.
     */
    public static boolean unlocked = false;
    public static boolean trialActive = true;
    public static String messageUrl = "";
    public static boolean loggedIn = false;
    public static ThreadEntry currentMessage = null;
    public static MessageEntry activeAccount = null;
    public static boolean longClickCancelled = false;
    public static boolean sound = false;
    public static boolean startedFromBoot = false;
    public static boolean attachmentsError = false;
    public static TextFields composeFields = null;
    public static TextFields replyFields = null;
    public static MainActivity mainActivity = null;

    /**
     * Both timestamps start at class-load time, not at zero.
     */
    public static long lastTouchTime = System.currentTimeMillis();
    public static long lastUpdateTime = System.currentTimeMillis();
    public static int colorsAccount = 0;

    public enum OwaVersion {
        OWA2010, OFFICE365, OWA2013,
        OFFICE365_NEWLOGIN, OFFICE365_SIGNIN, OFFICE365_SIGNIN_OK
    }

    // owa mailbox versions
    public static final OwaVersion serverVersions[] = {
            OwaVersion.OWA2010, OwaVersion.OWA2010,
            OwaVersion.OWA2010, OwaVersion.OWA2010
    };

    /**
     * Written together with currentUrl by setTarget, so the two describe the same action.
     */
    public static OwaAction currentTarget = OwaAction.NONE;
    public static String currentUrl = "";
    public static String pageTitle = "";
    public static final CalendarEvent calendarEvent = new CalendarEvent();
    /**
     * Picks which list joinSelectedContacts reads; DEVICE_CONTACT uses deviceContacts and both
     * other sources use addressBookContacts.
     */
    public static ContactSource contactSource = ContactSource.ADDRESS_BOOK;
    /**
     * Set with selectedFolderName by showContactSourceDialog; empty for device contacts, which
     * have no server URL.
     */
    public static String selectedFolderUrl = "";
    public static String selectedFolderName = "";
    public static RecipientField recipientType = RecipientField.NONE;
    public static ComposeMode mailAction = ComposeMode.NEW_MAIL;
    /**
     * The pickers return positions in this list, so it must not change while one of their dialogs
     * is open.
     */
    public static final List<String> folderNames = new ArrayList<String>();
    /**
     * One favourite list per account, indexes 0 to 3 of Settings2.selectedAccount, each capped at
     * 64 stripped folder names.
     */
    private static final List<String> favFolders0 = new ArrayList<String>();
    private static final List<String> favFolders1 = new ArrayList<String>();
    private static final List<String> favFolders2 = new ArrayList<String>();
    private static final List<String> favFolders3 = new ArrayList<String>();
    public static final List<MessageEntry> addressBookContacts = new ArrayList<MessageEntry>();
    /**
     * Filled from a background thread by loadContactsAsync; lock on this list before reading or
     * changing it.
     */
    public static final List<MessageEntry> deviceContacts = new ArrayList<MessageEntry>();
    public static final List<NamePair> contactFolders = new ArrayList<NamePair>();
    public static String unresolvedMessage = "";
    public static final List<String> unresolvedNames = new ArrayList<String>();
    public static String lastFolder = "";
    public static List<String> contactNames = new ArrayList<String>();
    public static List<String> emailAddresses = new ArrayList<String>();
    /**
     * Last non-null text given to sendUnreadWidgetUpdate, resent when a later call passes null.
     */
    private static String unreadDetails = "";

    public interface DoneCallback {
        public void call();
    }

    public interface ProgressListener {
        public void onProgress(double progress);
    }

    public interface ItemSelectListener {
        public void onItemSelected(int item);
    }

    public enum AlertType {
        TOAST, INFO, ERROR, LONG_INFO, MYTOAST
    }

    public enum ComposeMode {
        NEW_MAIL, NEW_MAIL_CONTENT, REPLY, REPLY_ALL, FORWARD, DRAFT, FORWARD_ATTACHMENT
    }

    public enum RecipientField {
        NONE, TO, CC, BCC, INVITE
    }

    public enum ContactSource {
        DEVICE_CONTACT, ADDRESS_BOOK, FOLDER
    }

    public enum OwaAction {
        NONE, MANAGE_FOLDERS, OPTIONS, SAVE_OPTIONS,
        CONTACT, FOLDER_CONTACT, ADDRESS_BOOK, CONTACT_FOLDER, CONTACT_FOLDER_ID,
        MAIL_FOLDER,
        NEW_MAIL, NEW_MAIL_SENT, NEW_MAIL_SAVE, NEW_MAIL_SAVED,
        CALENDAR, CALENDAR_SAVE, CALENDAR_INVITE, CALENDAR_INVITE_SEND, CALENDAR_SEND_UPADTE, CALENDAR_DELETE,
        NEW_MAIL_ATTCH, NEW_MAIL_ATTCH_TAB, NEW_MAIL_ATTCH_ADD, NEW_MAIL_ATTCH_CLOSETAB
    }

    /**
     * TOAST and MYTOAST return before any dialog is built; MYTOAST needs mainActivity to be set,
     * since it hands the text to its queue.
     */
    public static void showAlert(final Activity activity, final AlertType type, final String message) {
        switch (type) {
            case TOAST:
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            case MYTOAST:
                mainActivity.queueToast(message);
                return;
        }

        // Only INFO, LONG_INFO and ERROR reach this switch; ERROR appends the error word to the
        // app name.
        String title = "";
        switch (type) {
            case INFO:
            case LONG_INFO:
                title = activity.getString(R.string.app_name);
                break;
            case ERROR:
                title = activity.getString(R.string.app_name) + " " + activity.getString(R.string.error);
                break;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton(activity.getString(R.string.ok), null);
        // The dialog cannot be dismissed with Back, only with OK.
        dlg.setCancelable(false);
        // Showing a dialog on a finishing activity would fail, so the alert is silently dropped
        // then.
        if (!activity.isFinishing()) {
            AlertDialog dialog = dlg.create();
            dialog.show();
            // LONG_INFO shrinks the message text to 14 so long texts fit; the view is looked up on
            // the shown dialog.
            if (type == AlertType.LONG_INFO)
                ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(14);
        }
    }

    /**
     * Either handler may be null; the button then just closes the dialog. Back does not close it.
     */
    public static void showConfirmDialog(Activity activity, String message, DialogInterface.OnClickListener yesHandler, DialogInterface.OnClickListener noHandler) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(activity.getString(R.string.app_name));
        dlg.setMessage(message);
        dlg.setPositiveButton(activity.getString(R.string.yes), yesHandler);
        dlg.setNegativeButton(activity.getString(R.string.no), noHandler);
        dlg.setCancelable(false);
        if (!activity.isFinishing())
            dlg.show();
    }

    /**
     * Builds a "; " separated list of the selected display names, e.g. A and C selected gives "A;
     * C"; nothing selected gives "".
     */
    public static String joinSelectedContacts() {
        String result = "";
        String delimeter = "";
        switch (contactSource) {
            case DEVICE_CONTACT:
                // Locked because loadContactsAsync may be refilling this list on its background
                // thread.
                synchronized (deviceContacts) {
                    for (MessageEntry item : deviceContacts) {
                        if (item.selected) {
                            result += delimeter + item.getDisplayName();
                            delimeter = "; ";
                        }
                    }
                }
                break;
            // ADDRESS_BOOK and FOLDER both read addressBookContacts, without a lock.
            default:
                for (MessageEntry item : addressBookContacts) {
                    if (item.selected) {
                        result += delimeter + item.getDisplayName();
                        delimeter = "; ";
                    }
                }
                break;
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    public static int getDialogInputType() {
        // From Honeycomb on the field takes a numeric password; older versions fall back to a text
        // password.
        return isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    /**
     * With icons, each item i shows icons[i] at its left, so icons must hold at least items.size()
     * entries; without icons a plain item list is shown. The listener gets the tapped position.
     */
    public static void showListDialog(String title, final Activity activity, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelHandler, final List<String> items, final int[] icons) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        if (title != null && title.length() != 0)
            dlg.setTitle(title);
        if (icons != null) {
            // Local holder whose toString gives the label, which is what ArrayAdapter shows in the
            // row text.
            class ListItem {
                String label;
                int iconRes;

                public ListItem(String label, int icon) {
                    this.label = label;
                    this.iconRes = icon;
                }

                public String toString() {
                    return label;
                }
            }
            final List<ListItem> listItems = new ArrayList<ListItem>();
            // Pairs each label with the icon at the same index.
            for (int i = 0; i < items.size(); i++)
                // create list item icon/text pair object
                listItems.add(new ListItem(items.get(i), icons[i]));

            // add custom list adapter with icons
            ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(activity,
                    android.R.layout.select_dialog_item, android.R.id.text1, listItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    TextView textLabel = row.findViewById(android.R.id.text1);
                    textLabel.setCompoundDrawablesWithIntrinsicBounds(listItems.get(position).iconRes, 0, 0, 0);
                    // Pads 10 dp between icon and label, rounded to pixels: at density 1.5, 5 * 2
                    // * 1.5 + 0.5 = 15.5, cast to 15 px.
                    textLabel.setCompoundDrawablePadding((int) (5 * 2 * activity.getResources().getDisplayMetrics().density + 0.5f));
                    return row;
                }
            };
            dlg.setAdapter(adapter, listener);
        } else {
            dlg.setItems(items.toArray(new CharSequence[items.size()]), listener);
        }
        AlertDialog dialog = dlg.create();
        // The cancel handler runs when the user backs out without picking an item.
        if (cancelHandler != null)
            dialog.setOnCancelListener(cancelHandler);
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * selectedItems gives the initial check marks and must have one entry per item; the choice
     * handler is what keeps the caller's view of the checks current.
     */
    private static void showMultiChoiceDialog(String title, Activity activity, DialogInterface.OnMultiChoiceClickListener choiceHandler, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler, final List<String> items, final int[] icons, boolean[] selectedItems) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        if (title != null && title.length() != 0)
            dlg.setTitle(title);
        dlg.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selectedItems, choiceHandler);
        // Without an OK handler there is no OK button, so the dialog closes only by cancelling.
        if (okHandler != null)
            dlg.setPositiveButton(activity.getString(R.string.ok), okHandler);
        AlertDialog dialog = dlg.create();
        if (cancelHandler != null)
            dialog.setOnCancelListener(cancelHandler);
        if (!activity.isFinishing())
            dialog.show();
    }

    public static boolean isSdkAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static String stripNbsp(String text) {
        if (text == null)
            return "";
        return text.length() > 0 ? text.replaceAll("\\u00A0", "") : "";
    }

    /**
     * Cuts every <!-- ... --> block, e.g. "a<!--x-->b<!--y-->c" gives "abc".
     */
    public static String stripHtmlComments(String value) {
        String buf = "";
        while (value.contains("<!--")) {
            // A string that is only an opening marker splits to an empty array, which ends the
            // loop.
            String first[] = value.split("<!--");
            if (first.length > 0) {
                buf += first[0];
            } else
                break;
            // The text after the first closing marker becomes the new input; later closing markers
            // are joined back in. An opening marker with no closing one leaves one part, so
            // everything after it is dropped.
            String last[] = value.split("-->");
            value = "";
            if (last.length > 0) {
                // skip first component; later closing markers stay for the next pass
                for (int i = 1; i < last.length; i++)
                    value += (i > 1 ? "-->" : "") + last[i];
            }
        }
        return buf + value;
    }

    /**
     * Cuts from the first " (" (or "(" when there is none) through the first ")", e.g. "Inbox (3)"
     * gives "Inbox"; only the first pair is removed, and a value without both marks comes back
     * unchanged.
     */
    public static String removeParenthetical(String value) {
        int posStart = value.indexOf(" (");
        if (posStart == -1)
            posStart = value.indexOf("(");
        if (posStart == -1)
            return value;
        int posEnd = value.indexOf(")");
        if (posEnd == -1)
            return value;
        return value.substring(0, posStart) + value.substring(posEnd + 1, value.length());
    }

    /**
     * Every entry goes under the tag "owa" as "tag.text", e.g. logDebug("Decl", "x") logs
     * "Decl.x".
     */
    public static void logDebug(String tag, String text) {
        Log.d("owa", tag + "." + text);
    }

    /**
     * Percent-encodes in UTF-8 with %20 for spaces and leaves ! ( ) ~ unescaped, e.g. "a b(1)"
     * gives "a%20b(1)".
     */
    public static String encodeUrlComponent(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            // URLEncoder writes spaces as "+", so they are turned into %20 here.
            value = value.replaceAll("\\+", "%20");
            value = value.replaceAll("\\%21", "!");
            value = value.replaceAll("\\%27", "'");
            value = value.replaceAll("\\%28", "(");
            value = value.replaceAll("\\%29", ")");
            value = value.replaceAll("\\%7E", "~");
            // Runs after the %27 unescape, so apostrophes end up as %27 in the result.
            value = value.replaceAll("'", "\\%27");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    /**
     * Null passes through; "+" decodes to a space. A malformed escape such as "%G1" makes
     * URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public static String decodeUrlComponent(String value) {
        if (value == null)
            return null;
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return value;
    }

    /**
     * The URL is built by Settings2.buildUrl from the action and its data.
     */
    public static void setTarget(OwaAction target, String data) {
        currentTarget = target;
        currentUrl = Settings2.buildUrl(target, data);
    }

    /**
     * Returns "N/A" when the package manager cannot find this package.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "N/A";
        }
        return versionName;
    }

    /**
     * Any failure to start a viewer, such as no app handling the URL, shows an error alert
     * instead.
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showAlert(activity, AlertType.ERROR, activity.getString(R.string.message_no_browser));
        }
    }

    // always reports both values as equal
    public static int compareStrings(String first, String second) {
        return 0;
    }

    /**
     * Returns the salt for the PBE cipher: the fixed bytes when defaultSalt is set, otherwise the
     * device's ANDROID_ID in UTF-8, falling back to the fixed bytes if reading it throws.
     */
    @SuppressLint("HardwareIds")
    private static byte[] getCipherKey(Context context, boolean defaultSalt) {
        byte defaultKey[] = "SALT_PLACEHOLDER".getBytes();
        if (defaultSalt)
            return defaultKey;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId.getBytes("utf-8");
        } catch (Exception ignore) {
        }
        return defaultKey;
    }

    /**
     * Encrypts the UTF-8 text with a key derived from the password key and the salt from
     * getCipherKey, 20 iterations, returning Base64 without line breaks. Any failure, a null key
     * included, returns "". Null text is encrypted as empty.
     */
    public static String encryptString(Context context, String key, String text, boolean noSalting) {
        try {
            byte bytes[] = text != null ? text.getBytes("utf-8") : new byte[0];
            PBEKeySpec keySpec = new PBEKeySpec(toCharArray(key));
            SecretKey secretKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Decryption must use the same noSalting flag; with device salting, output only
            // decrypts where ANDROID_ID gives the same bytes.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new PBEParameterSpec(getCipherKey(context, noSalting), 20));
            return new String(Base64.encode(cipher.doFinal(bytes), Base64.NO_WRAP), "utf-8");
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Mirrors encryptString with the same algorithm, salt choice and 20 iterations. Bad Base64, a
     * wrong key or salt, or any other failure returns "", so a failure looks the same as an empty
     * plaintext.
     */
    public static String decryptString(Context context, String key, String text, boolean noSalting) {
        try {
            byte bytes[] = text != null ? Base64.decode(text, Base64.DEFAULT) : new byte[0];
            PBEKeySpec keySpec = new PBEKeySpec(toCharArray(key));
            SecretKey secretKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new PBEParameterSpec(getCipherKey(context, noSalting), 20));
            return new String(cipher.doFinal(bytes), "utf-8");
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Copies the characters one by one for the PBEKeySpec password; a null key throws here, inside
     * the callers' try.
     */
    private static char[] toCharArray(String str) {
        char[] ret = new char[str.length()];
        for (int i = 0; i < str.length(); i++)
            ret[i] = (char) str.charAt(i);
        return ret;
    }

    public static void setButtonVisibleOrInvisible(ImageButton button, boolean show) {
        button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setButtonVisibleOrGone(ImageButton button, boolean show) {
        button.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other
     * drawables loaded from the same resource. SRC_IN keeps the icon's shape and paints it in the
     * given color.
     */
    private static Drawable tintDrawable(int colorVal, Drawable source) {
        if (source == null)
            return null;
        Drawable drawable = source.mutate();
        drawable.setColorFilter(colorVal, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    private static Drawable loadDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    /**
     * An enabled button keeps the icon's own colors; a disabled one gets a gray tint. The button's
     * enabled state itself is not changed.
     */
    public static void setButtonIcon(Context context, boolean enabled, ImageButton button, int resId) {
        Drawable drawable = loadDrawable(context, resId);
        button.setImageDrawable(enabled ? drawable : tintDrawable(android.graphics.Color.GRAY, drawable));
    }
    /**
     * Enabled icons are tinted with the given color, disabled ones gray.
     */
    public static void setButtonIconEnabled(Context context, boolean enabled, ImageButton button, int resId, int color) {
        button.setEnabled(enabled);
        // set icon enabled state
        Drawable drawable = loadDrawable(context, resId);
        button.setImageDrawable(enabled ? tintDrawable(color, drawable) : tintDrawable(android.graphics.Color.GRAY, drawable));
    }

    public static void setTextButtonIcon(Context context, boolean enabled, Button button, int resId, int color) {
        button.setEnabled(enabled);
        // set icon enabled state
        Drawable drawable = loadDrawable(context, resId);
        Drawable icon = enabled ? tintDrawable(color, drawable) : tintDrawable(android.graphics.Color.GRAY, drawable);
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its minimum
        // size here.
        icon.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        button.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Resets every unread display to zero: the 1x1 widget, the 4x1 widget (which keeps its cached
     * details text), the notification bar, the companion extension and the launcher badge.
     */
    public static void clearNotifications(Context context) {
        Intent widgetIntent = new Intent("developer2205.outlook.UPDATE_WIDGET_1x1");
        int unreadCount = 0;
        widgetIntent.putExtra("unread_count", unreadCount);
        context.sendBroadcast(widgetIntent);
        sendUnreadWidgetUpdate(context, unreadCount, null);
        // clear android notification bar icons
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels eleven consecutive notification ids, base plus 0 through 10.
        for (int i = 0; i <= 10; i++)
            manager.cancel(2131296278 + i);
        // ask the companion extension to clear its notifications
        Intent sonyintent = new Intent();
        // The extension service is addressed by explicit package and class names.
        sonyintent.setComponent(new ComponentName("developer2205.outlook.sw2",
                "developer2205.outlook.sw2.MyExtensionService"));
        sonyintent.setAction("developer2205.outlook.sw2.INTENT_ACTION_CLEAR_ALL");
        context.startService(sonyintent);
        updateBadge(context, unreadCount);
    }

    /**
     * The 4x1 widget gets the count plus a details text; a non-null text also replaces the cache
     * in unreadDetails.
     */
    public static void sendUnreadWidgetUpdate(Context context, int unreadCount, String unreadText) {
        Intent widgetIntent = new Intent("developer2205.outlook.UPDATE_WIDGET_4x1");
        widgetIntent.putExtra("unread_count", unreadCount);
        // send last items if new text is not specified
        if (unreadText == null)
            widgetIntent.putExtra("unread_details", unreadDetails);
        else {
            widgetIntent.putExtra("unread_details", unreadText);
            unreadDetails = unreadText;
        }
        context.sendBroadcast(widgetIntent);
    }

    /**
     * The pending intent opens MainActivity as a launcher start in a new task, request code 0.
     */
    public static PendingIntent createLauncherIntent(Context context) {
        Intent launcherIntent = new Intent();
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.setComponent(new ComponentName(context, MainActivity.class));
        return PendingIntent.getActivity(context, 0, launcherIntent, 0);
    }

    /**
     * Sets a repeating inexact RTC_WAKEUP alarm that starts NotificationService now and then every
     * given number of minutes. A same-equal pending intent replaces the previous alarm, and
     * cancelNotifications builds that same intent to stop it.
     */
    public static void scheduleNotifications(Context context, int minutes) {
        // drop the offset carried by values above 1000
        if (minutes > 1000)
            minutes -= 1000;
        // For example 1015 becomes 15, an interval of 15 * 60 * 1000 = 900000 ms. The interval is
        // int math, so values above 35791 minutes overflow.
        logDebug("Decl", "scheduleNotificationService:" + Integer.toString(minutes) + " min");
        // The session is saved before the alarm is set.
        Settings2.saveSession(context, "developer2205.outlook");
        Intent intent = new Intent(context, NotificationService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                minutes * 60 * 1000, sender);
    }

    /**
     * Works only because this pending intent equals the one scheduleNotifications registered: same
     * class, request code 0.
     */
    public static void cancelNotifications(Context context) {
        logDebug("Decl", "cancelNotificationService");
        Intent intent = new Intent(context, NotificationService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static boolean isSdCardMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Writes the text to OWA/fileName on external storage, replacing any file there; prompt asks
     * whether to open it afterwards.
     */
    public static void saveTextFile(Activity activity, String fileName, String value, boolean prompt) {
        writeFileToStorage(activity, fileName, value, null, prompt);
    }

    public static void saveBinaryFile(Activity activity, String fileName, byte[] binValue, boolean prompt) {
        writeFileToStorage(activity, fileName, null, binValue, prompt);
    }

    /**
     * Exactly one of textValue and binValue is set by the public wrappers; if both were, the text
     * is written first.
     */
    private static void writeFileToStorage(final Activity activity, String fileName, String textValue, byte[] binValue, boolean prompt) {
        if (!isSdCardMounted()) {
            showAlert(activity, AlertType.ERROR, activity.getString(R.string.no_sdcard));
            return;
        }

        // create folder
        File dir = new File(Environment.getExternalStorageDirectory(), File.separator + "OWA" + File.separator);
        // mkdirs returns false when the folder already exists, so its result is not checked; a
        // failure shows up when the stream is opened.
        dir.mkdirs();
        final File file = new File(Environment.getExternalStorageDirectory(), File.separator + "OWA" + File.separator + fileName);

        // save text buffer to file
        FileOutputStream fout = null;
        try {
            // A failure to open the file shows an alert and stops before anything is written.
            fout = new FileOutputStream(file);
        } catch (Exception ignore) {
            showAlert(activity, AlertType.ERROR, activity.getString(R.string.cannot_create_file));
            return;
        }
        PrintStream pstream = null;
        try {
            pstream = new PrintStream(fout);
            if (textValue != null)
                pstream.print(textValue);
            if (binValue != null)
                pstream.write(binValue, 0, binValue.length);
            // The saved message is built after the write, whatever the PrintStream recorded.
            String message = activity.getString(R.string.file_saved) + " \"" + file.getAbsolutePath() + "\"\n" + activity.getString(R.string.file_saved_q);
            DialogInterface.OnClickListener yesHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // open file with external application
                    try {
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                        if (type == null)
                            type = "*/*";
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(Uri.fromFile(file), type);
                        activity.startActivity(viewIntent);
                    } catch (Exception ex) {
                        showAlert(activity, AlertType.ERROR, activity.getString(R.string.file_no_open));
                    }
                }
            };
            // The dialog is asynchronous, so the finally block closes the file before the user can
            // answer.
            if (prompt)
                showConfirmDialog(activity, message, yesHandler, null);
        } finally {
            // Closing the PrintStream also closes the FileOutputStream under it.
            if (pstream != null)
                pstream.close();
        }
    }

    /**
     * Maps a count to a widget image: negative values give widget0, 0 to 9 give their own image,
     * anything from 10 up, e.g. 12, gives widget10.
     */
    public static int getWidgetIcon(int index) {
        if (index < 0)
            return R.drawable.widget0;
        switch (index) {
            case -1:
            case 0:
                return R.drawable.widget0;
            case 1:
                return R.drawable.widget1;
            case 2:
                return R.drawable.widget2;
            case 3:
                return R.drawable.widget3;
            case 4:
                return R.drawable.widget4;
            case 5:
                return R.drawable.widget5;
            case 6:
                return R.drawable.widget6;
            case 7:
                return R.drawable.widget7;
            case 8:
                return R.drawable.widget8;
            case 9:
                return R.drawable.widget9;
            default:
                return R.drawable.widget10;
        }
    }

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie.
        cookieManager.removeAllCookie();
    }

    public static void initCookieSync(Context context) {
        CookieSyncManager.createInstance(context);
    }

    /**
     * Sorts entries by contactName in String order, which is case-sensitive.
     */
    private static class NameComparator implements Comparator<MessageEntry> {
        public int compare(MessageEntry o1, MessageEntry o2) {
            return o1.contactName.compareTo(o2.contactName);
        }
    }

    /**
     * Reloads deviceContacts on an AsyncTask, reporting progress as a 0 to 1 fraction. Both
     * listeners run on the background thread, so any UI work in them must be posted to the main
     * thread.
     */
    public static void loadContactsAsync(final Activity activity, final ProgressListener progressListener, final DoneCallback doneHandler) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // load contacts in background
                int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                // Without READ_CONTACTS this asks for it and returns at once; the list is left
                // unchanged, doneHandler is not called, and the load must be started again later.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]
                            {
                                    Manifest.permission.READ_CONTACTS
                            }, 0);
                    return null;
                }

                synchronized (OwaHelper.deviceContacts) {
                    OwaHelper.deviceContacts.clear();
                }
                // Contacts are read one by one, with one email query per contact by its id.
                Cursor cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                int count = cursor.getCount();
                int processed = 0;
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor emails = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    String email = "";
                    // take the first e-mail address of the contact
                    while (emails.moveToNext() && email.length() == 0) {
                        // Adds email rows until a non-empty address is found, so a contact usually
                        // gets one entry; contacts with no email get none.
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        synchronized (OwaHelper.deviceContacts) {
                            OwaHelper.deviceContacts.add(new MessageEntry("", displayName, email, ""));
                        }
                    }
                    emails.close();
                    // Progress is processed / count, e.g. 3 of 12 gives 0.25; with no contacts the
                    // loop never runs, so there is no division by zero.
                    processed++;
                    if (progressListener != null)
                        progressListener.onProgress(1.0 * processed / count);
                }
                cursor.close();
                synchronized (OwaHelper.deviceContacts) {
                    // Sorted only after the load completes, so readers may see an unsorted list
                    // while it is filling.
                    Collections.sort(OwaHelper.deviceContacts, new NameComparator());
                }
                if (doneHandler != null)
                    doneHandler.call();
                return null;
            }
        }.execute();
    }

    /**
     * Offers device contacts, the address book and then each entry of contactFolders; the pick
     * sets contactSource and the selected folder URL and name, then calls doneCallback. Cancelling
     * calls nothing.
     */
    public static void showContactSourceDialog(final Activity activity, final DoneCallback doneCallback) {
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        contactSource = ContactSource.DEVICE_CONTACT;
                        selectedFolderUrl = "";
                        selectedFolderName = activity.getString(R.string.device_contacts);
                        break;
                    case 1:
                        contactSource = ContactSource.ADDRESS_BOOK;
                        selectedFolderUrl = Settings2.buildUrl(OwaAction.ADDRESS_BOOK, "");
                        selectedFolderName = activity.getString(R.string.address_book);
                        break;
                    // Positions from 2 on map to contactFolders, e.g. position 3 picks
                    // contactFolders.get(1).
                    default:
                        contactSource = ContactSource.FOLDER;
                        selectedFolderUrl = Settings2.buildUrl(OwaAction.CONTACT_FOLDER_ID,
                                contactFolders.get(which - 2).key);
                        selectedFolderName = contactFolders.get(which - 2).value;
                        break;
                }
                doneCallback.call();
            }
        };
        // build folder list for dialog
        final List<String> folders = new ArrayList<String>();
        folders.add(activity.getString(R.string.device_contacts));
        folders.add(activity.getString(R.string.address_book));
        for (NamePair folder : contactFolders)
            folders.add(folder.value);

        showListDialog(activity.getString(R.string.select_contact_folder), activity, handler, null, folders, null);
    }

    /**
     * Reads 64 slots per account with the keys fav_folder<i>, fav_folder1_<i>, fav_folder2_<i> and
     * fav_folder3_<i>. Empty slots are skipped, so gaps close up in the loaded lists.
     */
    public static void loadFavFolders(SharedPreferences preferences) {
        favFolders0.clear();
        favFolders1.clear();
        favFolders2.clear();
        favFolders3.clear();
        for (int i = 0; i < 64; i++) {
            String item = preferences.getString("fav_folder" + Integer.toString(i), "");
            if (item.length() > 0)
                favFolders0.add(item);
            item = preferences.getString("fav_folder1_" + Integer.toString(i), "");
            if (item.length() > 0)
                favFolders1.add(item);
            item = preferences.getString("fav_folder2_" + Integer.toString(i), "");
            if (item.length() > 0)
                favFolders2.add(item);
            item = preferences.getString("fav_folder3_" + Integer.toString(i), "");
            if (item.length() > 0)
                favFolders3.add(item);
        }
    }

    /**
     * Writes all 64 slots per account, storing "" past each list's end so entries from a longer
     * earlier list are cleared. The caller still has to apply or commit the editor.
     */
    public static void saveFavFolders(SharedPreferences.Editor editor) {
        for (int i = 0; i < 64; i++) {
            String item = i < favFolders0.size() ? favFolders0.get(i) : "";
            editor.putString("fav_folder" + Integer.toString(i), item);
            item = i < favFolders1.size() ? favFolders1.get(i) : "";
            editor.putString("fav_folder1_" + Integer.toString(i), item);
            item = i < favFolders2.size() ? favFolders2.get(i) : "";
            editor.putString("fav_folder2_" + Integer.toString(i), item);
            item = i < favFolders3.size() ? favFolders3.get(i) : "";
            editor.putString("fav_folder3_" + Integer.toString(i), item);
        }
    }

    /**
     * Lets the user tick favourites for the current account, pre-ticking folders whose stripped
     * names are already favourites; OK replaces the list with the ticked names.
     */
    private static void showFolderSelection(final Activity activity, final DialogInterface.OnCancelListener cancelListener) {
        // create folder selection dialog
        if (!unlocked) {
            // When not unlocked the current account's favourites are emptied and the unlock dialog
            // is shown on mainActivity, not on the passed activity.
            getActiveFavFolders().clear();
            TrialManager.showUnlockDialog(mainActivity.getString(R.string.not_unlocked), mainActivity, mainActivity, null);
            return;
        }
        // Shared by the handlers and the dialog; the choice handler updates it as boxes are
        // toggled.
        final boolean[] selectedItems = new boolean[folderNames.size()];
        DialogInterface.OnMultiChoiceClickListener choiceHandler = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selectedItems[which] = isChecked;
            }
        };
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActiveFavFolders().clear();
                int count = 0;
                for (int i = 0; i < folderNames.size(); i++) {
                    // Keeps at most 64 favourites, matching the 64 preference slots.
                    if (count < 64 && selectedItems[i]) {
                        // Names are stored without their parenthetical part, so "Inbox (3)" is
                        // saved as "Inbox" and still matches when the count changes.
                        getActiveFavFolders().add(removeParenthetical(folderNames.get(i)));
                        count++;
                    }
                }
            }
        };
        // create folder list for dialog
        final List<String> folders = new ArrayList<String>();
        int folderIndex = 0;
        for (String folderName : folderNames) {
            folders.add(folderName);
            selectedItems[folderIndex] = false;
            for (String selectedFolder : getActiveFavFolders())
                if (selectedFolder.equals(removeParenthetical(folderName)))
                    selectedItems[folderIndex] = true;
            folderIndex++;
        }
        showMultiChoiceDialog(activity.getString(R.string.select_folder), activity, choiceHandler, okHandler, cancelListener, folders, null, selectedItems);
    }

    /**
     * Returns the list for Settings2.selectedAccount 0 to 3 and null for any other value, so
     * callers depend on the account index staying in that range.
     */
    private static List<String> getActiveFavFolders() {
        switch (Settings2.selectedAccount) {
            case 0:
                return favFolders0;
            case 1:
                return favFolders1;
            case 2:
                return favFolders2;
            case 3:
                return favFolders3;
        }
        return null;
    }

    /**
     * With allItems, or when the account has no favourites, the full folder picker opens;
     * otherwise a list of favourites follows, then "all folders" and then "set favourites".
     */
    public static void showFavFolderPicker(final Activity activity, final ItemSelectListener listener, final DialogInterface.OnCancelListener cancelListener, boolean allItems) {
        if (allItems) {
            showFolderPicker(activity, listener, cancelListener);
        } else {
            // show fav folder picker or folder picker
            if (getActiveFavFolders().size() > 0) {
                // show fav folders dialog
                DialogInterface.OnClickListener itemHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With n favourites, position n opens the full picker and n + 1 the
                        // selection dialog; e.g. with 3 favourites, 3 is all folders and 4 is set
                        // favourites.
                        if (which == getActiveFavFolders().size()) { // show folder picker
                            showFolderPicker(activity, listener, cancelListener);
                        } else if (which == getActiveFavFolders().size() + 1) { // show folder selection
                            showFolderSelection(activity, cancelListener);
                        } else { // select folder
                            final String favFolder = getActiveFavFolders().get(which);
                            // Maps the favourite back to its folderNames position by stripped
                            // name; with several matches the last one wins.
                            int folderIndex = -1;
                            int count = 0;
                            for (String folderName : folderNames) {
                                if (favFolder.equals(removeParenthetical(folderName)))
                                    folderIndex = count;
                                count++;
                            }
                            // A favourite no longer in folderNames falls back to the full picker.
                            if (folderIndex == -1) {
                                showFolderPicker(activity, listener, cancelListener);
                            } else {
                                listener.onItemSelected(folderIndex);
                            }
                        }
                    }
                };
                // create fav folder list for dialog
                final List<String> folders = new ArrayList<String>();
                for (String item : getActiveFavFolders())
                    folders.add(item);
                folders.add(activity.getString(R.string.all_folders));
                folders.add(activity.getString(R.string.set_fav_folders));
                showListDialog(activity.getString(R.string.select_fav_folder), activity, itemHandler, cancelListener, folders, null);
            } else {
                // show folder picker
                showFolderPicker(activity, listener, cancelListener);
            }
        }
    }

    /**
     * Lists every folder and then "set favourites" at position folderNames.size(); any other
     * position goes to the listener as an index into folderNames.
     */
    private static void showFolderPicker(final Activity activity, final ItemSelectListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // show folder picker
        DialogInterface.OnClickListener itemHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == folderNames.size()) // show folder selection
                    showFolderSelection(activity, cancelListener);
                else // select folder
                    listener.onItemSelected(which);
            }
        };
        // create folder list for dialog
        final List<String> folders = new ArrayList<String>();
        for (String folder : folderNames)
            folders.add(folder);

        folders.add(activity.getString(R.string.set_fav_folders));

        showListDialog(activity.getString(R.string.select_folder), activity, itemHandler, cancelListener, folders, null);
    }

    /**
     * Splits recipient text on ';' so each address is completed on its own, and appends "; ", the
     * same delimiter joinSelectedContacts uses.
     */
    public static class SemicolonTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        /**
         * Moves back to just after the previous ';' and then past spaces, e.g. "a@x; bo" with the
         * cursor at 7 gives 5, the start of "bo".
         */
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != ';')
                i--;
            while (i < cursor && text.charAt(i) == ' ')
                i++;
            return i;
        }

        /**
         * Returns the position of the next ';' from the cursor, or the text length if there is
         * none.
         */
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (text.charAt(i) == ';')
                    return i;
                else
                    i++;
            }
            return len;
        }

        /**
         * Text that already ends in ';', ignoring trailing spaces, is returned as is; otherwise ";
         * " is appended, e.g. "bob" gives "bob; ".
         */
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ')
                i--;
            if (i > 0 && text.charAt(i - 1) == ';')
                return text;
            // Spanned input keeps its spans by copying them onto the longer text.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + "; ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            }
            return new String(text + "; ");
        }
    }

    /**
     * Broadcasts a launcher badge for MainActivity showing the count as text; the badge is shown
     * only when value > 0, so 0 hides it.
     */
    public static void updateBadge(Context context, int value) {
        Intent badgeIntent = new Intent();
        badgeIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "developer2205.outlook.MainActivity");
        badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", value > 0);
        badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", Integer.toString(value));
        badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "developer2205.outlook");

        context.sendBroadcast(badgeIntent);
    }

    /**
     * An unlocked app never counts as expired; otherwise it is expired once trialActive is false.
     */
    public static boolean isTrialExpired() {
        if (unlocked)
            return false;
        return !trialActive;
    }

    public static boolean isNetworkAvailable(Context context) {
        // return true when disableConnectionCheck is set
        if (Settings2.disableConnectionCheck) {
            // The disableConnectionCheck setting skips the check and reports a connection.
            logDebug("Decl", "isConnected.disableConnectionCheck");
            return true;
        }
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // check wlan
        NetworkInfo net = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only Wi-Fi and mobile are checked; any other network type reports no connection.
        boolean hasWLAN = net != null ? net.isConnected() : false;
        // check mobile
        net = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean hasWWAN = net != null ? net.isConnected() : false;
        return hasWLAN || hasWWAN;
    }

}
