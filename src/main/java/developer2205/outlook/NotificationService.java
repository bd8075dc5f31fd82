/*
 * Runs one mail check per start command. It first loads the saved session, returns early in quiet
 * hours when quiet time disables checks completely, and, when offline, warns unless told to
 * disregard it. checkMail fetches Settings2.submitUrl with the session cookie on a new thread and
 * scrapes the unread rows out of the HTML with regular expressions. It then hands the result to
 * the main thread through a Handler. There, a final URL on the logon page starts MainActivity to
 * sign in again; otherwise notifications, widgets and the badge are updated, and the count is
 * saved as the baseline for the next check. Every path calls stopSelf for its startId.
 */
package developer2205.outlook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Started by the alarm that OwaHelper.scheduleNotifications sets: checks for new mail.
 */
public class NotificationService extends Service {
    private final String logTag = NotificationService.class.getSimpleName();
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OwaHelper.logDebug(logTag, "onStartCommand");
        // The session and settings are read from storage before any Settings2 value below is used.
        Settings2.loadSession(this, "developer2205.outlook");
        boolean quiet = Settings2.isQuietTime();
        if (quiet && Settings2.quietDisableCompletely) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (!OwaHelper.isNetworkAvailable(this)) {
            if (!Settings2.disregardNoConnection)
                showNotification(10, getString(R.string.app_name), getString(R.string.no_connection), quiet);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        checkMail(startId, quiet);
        return START_NOT_STICKY;
    }

    /**
     * Fetches the list page on a background thread, then handles it on the main thread
     */
    private void checkMail(final int startId, final boolean quiet) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request carries the saved session cookie. HttpURLConnection follows
                    // redirects, so getURL below reports the final page.
                    HttpURLConnection connection = (HttpURLConnection) new URL(Settings2.submitUrl).openConnection();
                    connection.setRequestProperty("Cookie", Settings2.cookie);
                    StringBuilder page = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null)
                        page.append(line).append('\n');
                    reader.close();
                    // the session ended when the server sent us to its logon page
                    final boolean logon = connection.getURL().toString().contains("logon.aspx");
                    // Parsing also runs on this thread; only the results reach the main thread.
                    final List<String[]> unread = findUnread(page.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (logon)
                                startFromBoot();
                            else
                                showUnread(unread, quiet);
                            // Stopping with this startId leaves any later start command running.
                            stopSelf(startId);
                        }
                    });
                } catch (Exception ex) {
                    // Any failure (network, reading or parsing) only logs; no notification appears
                    // and the saved count stays unchanged.
                    OwaHelper.logDebug(logTag, "checkMail.error:" + ex.toString());
                    stopSelf(startId);
                }
            }
        }).start();
    }

    // innermost rows and cells, so the page's layout tables around the list are passed over
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(?:(?!<tr[\\s>]).)*?</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The lookahead stops a match from crossing another opening cell tag. In
     * "<td><table><tr><td>x</td></tr></table></td>", only the inner "<td>x</td>" matches, so
     * nested tables cannot merge cells.
     */
    private static final Pattern CELL = Pattern.compile("<t[dh][^>]*>(?:(?!<t[dh][\\s>]).)*?</t[dh]>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CHECKBOX = Pattern.compile("<input[^>]+checkbox", Pattern.CASE_INSENSITIVE);
    /**
     * Bold is detected in three ways: a class word "bld" or "bold", an inline font-weight of bold
     * or 700–900, or a b or strong tag. For example, "font-weight: 600" does not count.
     */
    private static final Pattern BOLD = Pattern.compile("class=[\"']?[^\"'>]*\\b(bld|bold)\\b|font-weight:\\s*(bold|[7-9]00)|<(b|strong)[\\s>]", Pattern.CASE_INSENSITIVE);

    /**
     * Sender and subject of each unread row of the list page: the rows with a check box below the
     * header row, whose subject shows in bold, as the bridge's getMessageList reads them
     */
    private static List<String[]> findUnread(String page) {
        List<String[]> unread = new ArrayList<String[]>();
        // Column indexes stay -1 until the header row is found; a missing From/To column leaves
        // from at -1, and cellText then gives "".
        int from = -1, subject = -1;
        Matcher row = ROW.matcher(page);
        while (row.find()) {
            String html = row.group();
            List<String> cells = new ArrayList<String>();
            Matcher cell = CELL.matcher(html);
            while (cell.find())
                cells.add(cell.group());
            // Rows before the header are skipped, and so is the header row itself once it has set
            // the indexes.
            if (subject < 0) {
                // the header row's links name the columns
                for (int i = 0; i < cells.size(); i++) {
                    if (cells.get(i).contains("lnkColSubject"))
                        subject = i;
                    if (cells.get(i).contains("lnkColFrom") || cells.get(i).contains("lnkColTo"))
                        from = i;
                }
                continue;
            }
            // Rows without a check box, such as separators or footers, are skipped, as are rows
            // too short to hold the subject cell. The BOLD test then sees only the row's opening
            // tag plus the subject cell; for example, "<tr class=bld>" alone marks the row unread.
            if (!CHECKBOX.matcher(html).find() || subject >= cells.size())
                continue;
            // the row's own tag and the subject's cell decide the subject's weight
            if (BOLD.matcher(html.substring(0, html.indexOf('>') + 1) + cells.get(subject)).find())
                unread.add(new String[]{ cellText(cells, from), cellText(cells, subject) });
        }
        return unread;
    }

    private static String cellText(List<String> cells, int index) {
        // Out-of-range indexes, including -1, yield an empty string instead of throwing.
        if (index < 0 || index >= cells.size())
            return "";
        // Html.fromHtml drops the tags and decodes entities; non-breaking spaces are stripped
        // before trimming.
        return OwaHelper.stripNbsp(Html.fromHtml(cells.get(index)).toString()).trim();
    }

    /**
     * The session ended: MainActivity logs in, loads the list and closes itself
     */
    private void startFromBoot() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("START_FROM_BOOT", true);
        // A service has no activity task, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showUnread(List<String[]> unread, boolean quiet) {
        int count = unread.size();
        OwaHelper.logDebug(logTag, "unread:" + Integer.toString(count) + ",saved:" + Integer.toString(Settings2.unreadCount));
        // Notifies when the count rose above the saved one, or, with repeat on, whenever any mail
        // is unread. A drop in count notifies nothing but still lowers the saved baseline.
        if (count > Settings2.unreadCount || (count > 0 && Settings2.repeatNotification)) {
            if (Settings2.notificationSummary)
                showNotification(0, getString(R.string.app_name), getString(R.string.unread_messages, count), quiet);
            else {
                // Example: with 2 saved and 5 found, news is 3, so the first three rows in page
                // order are notified. With repeat on, all 5 are, and at most 10 either way.
                int news = Settings2.repeatNotification ? count : count - Settings2.unreadCount;
                for (int i = 0; i < news && i < 10; i++)
                    showNotification(i, unread.get(i)[0], unread.get(i)[1], quiet);
            }
        }
        // One "sender: subject" line per unread row for the widget.
        StringBuilder details = new StringBuilder();
        for (String[] entry : unread)
            details.append(entry[0]).append(": ").append(entry[1]).append('\n');
        Intent widgetIntent = new Intent("developer2205.outlook.UPDATE_WIDGET_1x1");
        widgetIntent.putExtra("unread_count", count);
        sendBroadcast(widgetIntent);
        OwaHelper.sendUnreadWidgetUpdate(this, count, details.toString().trim());
        OwaHelper.updateBadge(this, count);
        // Saved as the baseline the next check compares against.
        Settings2.unreadCount = count;
        Settings2.saveSession(this, "developer2205.outlook");
    }

    /**
     * Posts under the ids that OwaHelper.clearNotifications cancels
     */
    private void showNotification(int index, String title, String text, boolean quiet) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(OwaHelper.createLauncherIntent(this))
                .setAutoCancel(true);
        int defaults = 0;
        // Quiet time silences both sound and vibration, but the notification is still posted.
        if (Settings2.playNotificationSound && !quiet) {
            // "" the default sound, "null" none, else a ringtone uri
            if (Settings2.notificationSound.length() == 0)
                defaults |= Notification.DEFAULT_SOUND;
            else if (!Settings2.notificationSound.equals("null"))
                builder.setSound(Uri.parse(Settings2.notificationSound));
        }
        if (Settings2.notificationVibrate && !quiet)
            defaults |= Notification.DEFAULT_VIBRATE;
        builder.setDefaults(defaults);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each id is a fixed base plus the index, so a new notification at an index replaces the
        // one shown there before.
        manager.notify(2131296278 + index, builder.build());
    }
}
