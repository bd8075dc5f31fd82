/*
 * Holds the app's settings and session state as static fields shared across the process, loads and
 * saves them through SharedPreferences, and derives per-account values from them. Up to four
 * accounts live in parallel arrays indexed by slot. selectedAccount picks the slot that the
 * getCurrent* and colour getters read, so it must be valid and the arrays filled before those
 * getters run. loadSettings fills every field and normalizes each account URL, and saveSettings
 * writes the same keys back through a caller's editor. loadSession and saveSession handle a
 * smaller session subset under a named preferences file. The remaining methods build OWA request
 * URLs, decide quiet hours and notification scheduling, and style toolbars, buttons and the action
 * bar from the selected account's colours.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Locale;

/**
 * All members are static, so every caller in the process reads and writes the same values.
 */
class Settings2 {
	/**
	 * Per-account arrays: slot i of urls, usernames, passwords, aliases, authUsernames and
	 * authPasswords describes one account. loadSettings sets each slot and uses an empty string
	 * when a key is missing.
	 */
	public static final String[] urls = new String[4];
	public static final String[] usernames = new String[4];
	public static final String[] passwords = new String[4];
	public static final String[] aliases = new String[4];
	public static final String[] authUsernames = new String[4];
	public static final String[] authPasswords = new String[4];
	/**
	 * Index into the per-account arrays, 0 to 3. The getters do not range-check it, so an
	 * out-of-range value throws ArrayIndexOutOfBoundsException there.
	 */
	public static int selectedAccount = 0;
	/**
	 * Fallback returned by getCurrentPassword when the stored password is empty. saveSettings does
	 * not write it.
	 */
	public static String enteredPassword = "";
	/**
	 * Holds an Android theme style resource id that applyTheme passes to Activity.setTheme.
	 * isDarkTheme treats 0 as dark.
	 */
	public static int theme = 0;
	/**
	 * 0 chooses the tab row by orientation, 1 the icon row, 2 the text row; see updateTabLayout.
	 */
	public static int iconLabels = 0;
	/**
	 * Unscaled minimum button sizes. setupIconButton and setupButton multiply them by a scale
	 * factor, and loadSettings defaults them to 50.
	 */
	public static int iconDx;
	public static int iconDy;
	public static int downloadManager = 1;
	public static String submitUrl = "";
	public static String cookie = "";
	public static int unreadCount = 0;
	public static boolean notificationEnabled = false;
	/**
	 * Serves both as the default interval and as the floor that clampNotificationMin enforces, so
	 * loadSettings never leaves an interval below 10.
	 */
	static final Integer defaultNotifyMin = 10;
	public static int notificationMin = defaultNotifyMin;
	public static Boolean repeatNotification = false;
	public static String notificationSound = "";
	public static boolean playNotificationSound = true;
	public static boolean notificationVibrate = true;
	public static boolean notificationSummary = true;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so slot 0 is Sunday and slot 6 is Saturday.
	 */
	public static final boolean[] quietDays = new boolean[7];
	/**
	 * Compared with Calendar.HOUR_OF_DAY in isQuietTime. Equal from and to values mean there is no
	 * hourly window.
	 */
	public static int quietFromTime;
	public static int quietToTime;
	public static boolean quietDisableCompletely = false;
	/**
	 * Remembered addresses in 32 fixed slots, where an empty string marks a free slot. addAddress
	 * drops the oldest entry when every slot is full.
	 */
	public static final String[] addressBook = new String[32];
	public static boolean disregardNoConnection = false;
	public static int widgetTextColorValue = Color.WHITE;
	/**
	 * Per-account ARGB colours, one entry per account slot. loadSettings overwrites these initial
	 * values with stored ones or with its own defaults.
	 */
	public static final int[] subjectColors = new int[] { Color.WHITE, 0xffffffff, 0xffffffff,
			0xffffffff };
	public static final int[] fromColors = new int[] { 0xff0081d7, 0xff0081d7, 0xff0081d7,
			0xff0081d7 };
	public static final int[] unreadColors = new int[] { 0xffff91d7, 0xffff91d7, 0xffff91d7,
			0xffff91d7 };
	public static final int[] selectedColors = new int[] { 0xffff2157, 0xffff2157, 0xffff2157,
			0xffff2157 };
	public static final int[] backgroundColors = new int[] { 0xff000000, 0xff000000, 0xff000000,
			0xff000000 };
	public static final int[] iconColors = new int[] { 0xffe79816, 0xffe79816, 0xffe79816,
			0xffe79816 };
	public static final int[] iconTextColors = new int[] { 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff };
	public static final int[] swipeBackgroundColors = new int[] { 0xff000000, 0xff000000, 0xff000000,
			0xff000000 };
	public static final int[] swipeTextColors = new int[] { 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff };
	public static boolean defaultSubjectColor = true;
	public static boolean defaultBackgroundColor = true;
	public static boolean messagePlainText = false;
	public static boolean usePin = false;
	public static String pin = "";
	public static String unlockAccount = "";
	public static String unlockSecret = "";
	public static boolean noTemplates = false;
	public static boolean disableConnectionCheck = false;
	public static boolean volumeButtonHandling = true;
	public static String userAgent = "android.webview";
	public static boolean sslProceed = false;

	/**
	 * Reads only session and notification values from the named preferences file and leaves
	 * account data, theme and colours unchanged. notificationEnabled and notificationMin are not
	 * read here. A missing key falls back to the same value as the field initializer.
	 */
	public static void loadSession(Context context, String prefs) {
		SharedPreferences preferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
		Settings2.submitUrl = preferences.getString("submit_url", "");
		Settings2.cookie = preferences.getString("cookie", "");
		Settings2.unreadCount = preferences.getInt("unread_count", 0);
		Settings2.repeatNotification = preferences.getBoolean("repeat_notification", false);
		Settings2.notificationSound = preferences.getString("notification_sound", "");
		Settings2.playNotificationSound = preferences.getBoolean("play_notification_sound", true);
		Settings2.notificationVibrate = preferences.getBoolean("notification_vibrate", true);
		Settings2.notificationSummary = preferences.getBoolean("notification_summary", true);
		Settings2.disregardNoConnection = preferences.getBoolean("disregard_no_con", false);
		Settings2.quietFromTime = preferences.getInt("quiet_from_time", 0);
		Settings2.quietToTime = preferences.getInt("quiet_to_time", 0);
		Settings2.widgetTextColorValue = preferences.getInt("widget_text_color", Color.WHITE);
		// Keys run from quiet_days0 to quiet_days6, the same keys loadSettings and saveSettings
		// use.
		for (int i = 0; i < Settings2.quietDays.length; i++)
			Settings2.quietDays[i] = preferences.getBoolean("quiet_days" + Integer.toString(i),
					false);
		Settings2.quietDisableCompletely = preferences.getBoolean("quiet_disable_completely", false);
	}

	public static boolean normalizeAccountUrl(int i) {
		if (Settings2.urls[i] == null)
			return false;
		if (Settings2.urls[i].length() == 0)
			return false;
		if (Settings2.urls[i].contains("gmail"))
			return false;
		if (Settings2.urls[i].contains("hotmail"))
			return false;
		if (Settings2.urls[i].contains("yahoo"))
			return false;
		// The empty check above stops substring from being asked for index -1.
		if (!Settings2.urls[i].substring(Settings2.urls[i].length() - 1, Settings2.urls[i].length())
				.equals("/"))
			Settings2.urls[i] += "/";
		// This runs after the slash is appended, so the host matches whether or not it was given
		// with a trailing slash.
		if (Settings2.urls[i].equals("https://outlook.office365.com/"))
			Settings2.urls[i] = "https://outlook.office365.com/owa/";
		// contains is used rather than startsWith, so a scheme anywhere in the string counts as
		// present and blocks the prefix.
		if (Settings2.urls[i].contains("http://"))
			return true;
		if (Settings2.urls[i].contains("https://"))
			return true;
		Settings2.urls[i] = "https://" + Settings2.urls[i];
		return true;
	}

	/**
	 * A slot counts as an account only when both its URL and its username are non-empty. The
	 * username must be non-null here, which loadSettings ensures.
	 */
	public static boolean hasAccount(int i) {
		if (Settings2.urls[i] == null)
			return false;
		if (Settings2.urls[i].length() == 0)
			return false;
		if (Settings2.usernames[i].length() == 0)
			return false;
		return true;
	}

	/**
	 * Maps the index-th configured account to its array slot, counting only slots that pass
	 * hasAccount. Example: with slots 0 and 2 configured, index 0 returns 0 and index 1 returns 2.
	 * An index at or beyond countAccounts() returns -1.
	 */
	public static int findAccountIndex(int index) {
		int position = 0;
		for (int i = 0; i < Settings2.urls.length; i++)
			if (Settings2.hasAccount(i)) {
				if (position == index)
					return i;
				position++;
			}
		return -1;
	}

	/**
	 * Each colour getter returns the selected account's entry from its array.
	 */
	public static int getSelectedColor() {
		return Settings2.selectedColors[Settings2.selectedAccount];
	}

	public static int getSubjectColor() {
		return Settings2.subjectColors[Settings2.selectedAccount];
	}

	public static int getSwipeBackgroundColor() {
		return Settings2.swipeBackgroundColors[Settings2.selectedAccount];
	}

	public static int getSwipeTextColor() {
		return Settings2.swipeTextColors[Settings2.selectedAccount];
	}

	public static int getUnreadColor() {
		return Settings2.unreadColors[Settings2.selectedAccount];
	}

	public static boolean hasCurrentAccount() {
		return Settings2.hasAccount(Settings2.selectedAccount);
	}

	/**
	 * Only the two light styles count as light. Any other id, including 0, is treated as dark.
	 */
	private static boolean isDarkTheme() {
		switch (Settings2.theme) {
		case android.R.style.Theme_Holo_Light:
		case android.R.style.Theme_DeviceDefault_Light:
			return false;
		case android.R.style.Theme_DeviceDefault:
		case android.R.style.Theme_Holo:
		default:
			return true;
		}
	}

	/**
	 * Returns a fixed dark or light grey, chosen by isDarkTheme.
	 */
	public static int getThemeBackground() {
		return isDarkTheme() ? 0xff383838 : 0xffe8e8e8;
	}

	/**
	 * A quiet weekday wins first. When from is less than to, the window lies within one day: 9 to
	 * 17 is quiet for hours 9 through 16. When from is greater than to, the window wraps past
	 * midnight: 22 to 6 is quiet for hours 23 and 3 but not for hour 6.
	 */
	public static boolean isQuietTime() {
		Calendar rightNow = Calendar.getInstance();
		int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one.
		if (Settings2.quietDays[dayOfWeek - 1])
			return true;
		if (Settings2.quietFromTime == Settings2.quietToTime)
			return false;
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		if (Settings2.quietFromTime < Settings2.quietToTime)
			return hour >= Settings2.quietFromTime && hour < Settings2.quietToTime;
		return hour >= Settings2.quietFromTime || hour < Settings2.quietToTime;
	}

	public static String getCurrentAlias() {
		return Settings2.getAccountName(Settings2.selectedAccount);
	}

	/**
	 * The auth credentials are optional. An empty one falls back to the regular credential, and
	 * for the password that fallback can go on to enteredPassword.
	 */
	public static String getCurrentAuthPassword() {
		if (Settings2.authPasswords[Settings2.selectedAccount].length() == 0)
			return Settings2.getCurrentPassword();
		return Settings2.authPasswords[Settings2.selectedAccount];
	}

	public static String getCurrentAuthUsername() {
		if (Settings2.authUsernames[Settings2.selectedAccount].length() == 0)
			return Settings2.getCurrentUsername();
		return Settings2.authUsernames[Settings2.selectedAccount];
	}

	/**
	 * An empty stored password yields enteredPassword instead.
	 */
	public static String getCurrentPassword() {
		if (Settings2.passwords[Settings2.selectedAccount].length() == 0)
			return Settings2.enteredPassword;
		return Settings2.passwords[Settings2.selectedAccount];
	}

	public static String getCurrentUrl() {
		return Settings2.urls[Settings2.selectedAccount];
	}

	public static String getCurrentUsername() {
		return Settings2.usernames[Settings2.selectedAccount];
	}

	/**
	 * Uses the same hasAccount test as findAccountIndex, so its result is the bound for that
	 * method's valid indices.
	 */
	public static int countAccounts() {
		int result = 0;
		for (int i = 0; i < Settings2.urls.length; i++)
			if (Settings2.hasAccount(i))
				result++;
		return result;
	}

	/**
	 * Raises the interval to defaultNotifyMin (10) when it is lower. Example: 5 becomes 10, and 15
	 * stays 15.
	 */
	public static void clampNotificationMin() {
		if (Settings2.notificationMin < defaultNotifyMin)
			Settings2.notificationMin = defaultNotifyMin;
	}

	/**
	 * Both searches run on the original url, not on the first result, so when both markers occur
	 * the fragment cut replaces the query cut. Example: host/owa/?ae=Folder keeps host/owa/,
	 * because idx + 1 keeps the slash, and host/owa/#wa=wsignin1.0 becomes host/owa/.
	 */
	public static void setSubmitUrl(String url) {
		Settings2.submitUrl = url;
		OwaHelper.logDebug("Settings", "setSubmitUrl:" + Settings2.submitUrl);
		int idx = url.indexOf("/?");
		if (idx > -1)
			Settings2.submitUrl = url.substring(0, idx + 1);
		idx = url.indexOf("#wa=wsignin1.0");
		if (idx > -1)
			Settings2.submitUrl = url.substring(0, idx);
		OwaHelper.logDebug("Settings", "setSubmitUrl.stripped:" + Settings2.submitUrl);
	}

	public static int getIconColorText() {
		return Settings2.iconTextColors[Settings2.selectedAccount];
	}

	public static int getIconColor() {
		return Settings2.iconColors[Settings2.selectedAccount];
	}

	/**
	 * Writes only the submit URL, cookie and unread count, asynchronously through apply. The other
	 * keys that loadSession reads are not written here; saveSettings writes keys with the same
	 * names through its own editor.
	 */
	public static void saveSession(Context context, String prefs) {
		SharedPreferences preferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("submit_url", Settings2.submitUrl);
		editor.putString("cookie", Settings2.cookie);
		editor.putInt("unread_count", Settings2.unreadCount);
		editor.apply();
	}

	/**
	 * Fills every field from preferences, decrypting stored credentials and the PIN, then
	 * normalizes each account URL and clamps the notification interval. Account 0 uses keys
	 * without a suffix (url, username), while accounts 1 to 3 append their digit (url1). The
	 * colour, quiet-day and address keys always carry their digit.
	 */
	public static void loadSettings(Context context, SharedPreferences preferences) {
		for (int i = 0; i < Settings2.urls.length; i++) {
			String idx = "";
			if (i > 0)
				idx = Integer.toString(i);
			Settings2.urls[i] = preferences.getString("url" + idx, "");
			String tmpUser = preferences.getString("username" + idx, "");
			String tmpPass = preferences.getString("password" + idx, "");
			// Only a non-empty stored value is decrypted; an empty one leaves the slot as an empty
			// string.
			if (tmpUser.length() != 0)
				Settings2.usernames[i] = OwaHelper.decryptString(context, "ENCRYPTION_KEY_PLACEHOLDER",
						tmpUser, false);
			else
				Settings2.usernames[i] = "";
			if (tmpPass.length() != 0)
				Settings2.passwords[i] = OwaHelper.decryptString(context, "ENCRYPTION_KEY_PLACEHOLDER",
						tmpPass, false);
			else
				Settings2.passwords[i] = "";
			Settings2.aliases[i] = preferences.getString("alias" + idx, "");
			String tmpUserAuth = preferences.getString("auth_username" + idx, "");
			String tmpPassAuth = preferences.getString("auth_password" + idx, "");
			if (tmpUserAuth.length() != 0)
				Settings2.authUsernames[i] = OwaHelper.decryptString(context,
						"ENCRYPTION_KEY_PLACEHOLDER", tmpUserAuth, false);
			else
				Settings2.authUsernames[i] = "";
			if (tmpPassAuth.length() != 0)
				Settings2.authPasswords[i] = OwaHelper.decryptString(context,
						"ENCRYPTION_KEY_PLACEHOLDER", tmpPassAuth, false);
			else
				Settings2.authPasswords[i] = "";
			// The return value is ignored, so a URL that normalizeAccountUrl rejects stays in the
			// slot as stored.
			Settings2.normalizeAccountUrl(i);
		}
		Settings2.selectedAccount = preferences.getInt("selected_account", 0);
		Settings2.theme = preferences.getInt("theme", 0);
		Settings2.iconLabels = preferences.getInt("icon_labels", 0);
		Settings2.downloadManager = preferences.getInt("download_manager", 1);
		Settings2.unreadCount = preferences.getInt("unread_count", 0);
		Settings2.notificationEnabled = preferences.getBoolean("notification_enabled", false);
		Settings2.notificationMin = preferences.getInt("notification_min", defaultNotifyMin);
		Settings2.repeatNotification = preferences.getBoolean("repeat_notification", false);
		Settings2.notificationSound = preferences.getString("notification_sound", "");
		Settings2.playNotificationSound = preferences.getBoolean("play_notification_sound", true);
		Settings2.notificationVibrate = preferences.getBoolean("notification_vibrate", true);
		Settings2.notificationSummary = preferences.getBoolean("notification_summary", true);
		Settings2.disregardNoConnection = preferences.getBoolean("disregard_no_con", false);
		Settings2.quietFromTime = preferences.getInt("quiet_from_time", 0);
		Settings2.quietToTime = preferences.getInt("quiet_to_time", 0);
		Settings2.quietDisableCompletely = preferences.getBoolean("quiet_disable_completely", false);
		Settings2.widgetTextColorValue = preferences.getInt("widget_text_color", Color.WHITE);
		// 50 is the default button size before scaling.
		Settings2.iconDx = preferences.getInt("icon_dx", 50);
		Settings2.iconDy = preferences.getInt("icon_dy", 50);
		for (int i = 0; i < Settings2.quietDays.length; i++)
			Settings2.quietDays[i] = preferences.getBoolean("quiet_days" + Integer.toString(i),
					false);
		// Keys run from address_book0 to address_book31.
		for (int i = 0; i < Settings2.addressBook.length; i++)
			Settings2.addressBook[i] = preferences.getString(
					"address_book" + Integer.toString(i), "");
		for (int i = 0; i < Settings2.fromColors.length; i++) {
			Settings2.fromColors[i] = preferences.getInt("from_color" + Integer.toString(i),
					0xff0081d7);
			Settings2.subjectColors[i] = preferences.getInt("subject_color" + Integer.toString(i), Color.WHITE);
			Settings2.unreadColors[i] = preferences.getInt("unread_color" + Integer.toString(i),
					0xffff91d7);
			Settings2.selectedColors[i] = preferences.getInt("selected_color" + Integer.toString(i),
					0xffff2157);
			Settings2.backgroundColors[i] = preferences.getInt("background_color" + Integer.toString(i), Color.BLACK);
			// This key has an underscore before the index, unlike the other colour keys, and
			// saveSettings writes the same spelling.
			Settings2.iconColors[i] = preferences.getInt("icon_color_" + Integer.toString(i), 0xffe79816);
			Settings2.iconTextColors[i] = preferences.getInt("icon_color_text" + Integer.toString(i), Color.WHITE);
			Settings2.swipeBackgroundColors[i] = preferences.getInt("swipe_background_color" + Integer.toString(i), Color.BLACK);
			Settings2.swipeTextColors[i] = preferences.getInt("swipe_text_color" + Integer.toString(i), Color.WHITE);
		}
		Settings2.defaultSubjectColor = preferences.getBoolean("default_subject_color", true);
		Settings2.defaultBackgroundColor = preferences.getBoolean("default_background_color", true);
		Settings2.messagePlainText = preferences.getBoolean("message_plain_text", false);
		Settings2.usePin = preferences.getBoolean("use_pin", false);
		String tmpPin = preferences.getString("pin", "");
		// An empty stored PIN leaves pin at its current value rather than resetting it.
		if (tmpPin.length() != 0)
			Settings2.pin = OwaHelper.decryptString(context, "ENCRYPTION_KEY_PLACEHOLDER", tmpPin,
					false);
		Settings2.unlockAccount = preferences.getString("unlock_account", "");
		Settings2.unlockSecret = preferences.getString("unlock_secret", "");
		Settings2.noTemplates = preferences.getBoolean("no_templates", false);
		Settings2.disableConnectionCheck = preferences.getBoolean("disable_connection_check",
				false);
		Settings2.volumeButtonHandling = preferences.getBoolean("enableVolumeButtonHandling", true);
		// The default is the field's current value, so a missing key keeps whatever was set
		// before, initially android.webview.
		Settings2.userAgent = preferences.getString("useragent", Settings2.userAgent);
		Settings2.sslProceed = preferences.getBoolean("ssl_proceed", false);
		// Runs last, so a stored interval below 10 is loaded as 10.
		Settings2.clampNotificationMin();
	}

	/**
	 * Mode 0 shows the icon row, mode 1 shows the text row, and mode -1 hides both and pins the
	 * layout to the top. Any other value changes no visibility and applies parameters with no
	 * rule.
	 */
	private static void applyTabLayout(HorizontalScrollView iconToolbar,
			HorizontalScrollView textToolbar, RelativeLayout layout, int mode) {
		// New parameters on each call replace any rules set earlier. The layout spans the full
		// width and wraps its content height.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch (mode) {
		case 0:
			iconToolbar.setVisibility(View.VISIBLE);
			textToolbar.setVisibility(View.GONE);
			// Places the layout directly below the visible toolbar, which relies on that toolbar
			// having an id.
			layoutParams.addRule(RelativeLayout.BELOW, iconToolbar.getId());
			break;
		case 1:
			iconToolbar.setVisibility(View.GONE);
			textToolbar.setVisibility(View.VISIBLE);
			layoutParams.addRule(RelativeLayout.BELOW, textToolbar.getId());
			break;
		case -1:
			iconToolbar.setVisibility(View.GONE);
			textToolbar.setVisibility(View.GONE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}
		layout.setLayoutParams(layoutParams);
	}

	/**
	 * When notifications are enabled and no one is logged in, it returns without touching the
	 * schedule. Otherwise it cancels first and reschedules only if notifications are enabled with
	 * a positive interval.
	 */
	public static void updateNotifications(Context context) {
		if (!OwaHelper.loggedIn && Settings2.notificationEnabled)
			return;
		// Cancelling comes before the remaining checks, so disabling notifications or setting an
		// interval of zero or less clears any pending schedule.
		OwaHelper.cancelNotifications(context);
		if (!Settings2.notificationEnabled)
			return;
		if (Settings2.notificationMin <= 0)
			return;
		OwaHelper.scheduleNotifications(context, Settings2.notificationMin);
	}

	/**
	 * Splits a semicolon-separated list and hands each trimmed piece to addAddress. Example: "a;
	 * b" adds "a" and "b".
	 */
	public static void addAddresses(String addresses) {
		String[] splitted = addresses.split(";");
		// split drops trailing empty strings, so the array is empty only for input made up solely
		// of semicolons.
		if (splitted.length == 0)
			return;
		for (String address : splitted)
			Settings2.addAddress(address.trim());
	}

	public static int getFromColor() {
		return Settings2.fromColors[Settings2.selectedAccount];
	}

	/**
	 * Stages the same keys that loadSettings reads, encrypting credentials and the PIN. It only
	 * puts values on the caller's editor, so the caller must commit or apply it. enteredPassword,
	 * submitUrl, cookie and unreadCount are not written here.
	 */
	public static void saveSettings(Context context, SharedPreferences.Editor editor) {
		for (int i = 0; i < Settings2.urls.length; i++) {
			String idx = "";
			if (i > 0)
				idx = Integer.toString(i);
			editor.putString("url" + idx, Settings2.urls[i]);
			editor.putString("username" + idx, OwaHelper.encryptString(context,
					"ENCRYPTION_KEY_PLACEHOLDER", Settings2.usernames[i], false));
			editor.putString("password" + idx, OwaHelper.encryptString(context,
					"ENCRYPTION_KEY_PLACEHOLDER", Settings2.passwords[i], false));
			editor.putString("alias" + idx, Settings2.aliases[i]);
			editor.putString("auth_username" + idx, OwaHelper.encryptString(context,
					"ENCRYPTION_KEY_PLACEHOLDER", Settings2.authUsernames[i], false));
			editor.putString("auth_password" + idx, OwaHelper.encryptString(context,
					"ENCRYPTION_KEY_PLACEHOLDER", Settings2.authPasswords[i], false));
		}
		editor.putInt("selected_account", Settings2.selectedAccount);
		editor.putInt("theme", Settings2.theme);
		editor.putInt("icon_labels", Settings2.iconLabels);
		editor.putInt("download_manager", Settings2.downloadManager);
		editor.putBoolean("notification_enabled", Settings2.notificationEnabled);
		editor.putInt("notification_min", Settings2.notificationMin);
		editor.putBoolean("repeat_notification", Settings2.repeatNotification);
		editor.putString("notification_sound", Settings2.notificationSound);
		editor.putBoolean("play_notification_sound", Settings2.playNotificationSound);
		editor.putBoolean("notification_vibrate", Settings2.notificationVibrate);
		editor.putBoolean("notification_summary", Settings2.notificationSummary);
		editor.putBoolean("disregard_no_con", Settings2.disregardNoConnection);
		editor.putInt("quiet_from_time", Settings2.quietFromTime);
		editor.putInt("quiet_to_time", Settings2.quietToTime);
		editor.putBoolean("quiet_disable_completely", Settings2.quietDisableCompletely);
		editor.putInt("widget_text_color", Settings2.widgetTextColorValue);
		editor.putInt("icon_dx", Settings2.iconDx);
		editor.putInt("icon_dy", Settings2.iconDy);
		for (int i = 0; i < Settings2.quietDays.length; i++)
			editor.putBoolean("quiet_days" + Integer.toString(i), Settings2.quietDays[i]);
		for (int i = 0; i < Settings2.addressBook.length; i++)
			editor.putString("address_book" + Integer.toString(i), Settings2.addressBook[i]);
		for (int i = 0; i < Settings2.fromColors.length; i++) {
			editor.putInt("from_color" + Integer.toString(i), Settings2.fromColors[i]);
			editor.putInt("subject_color" + Integer.toString(i), Settings2.subjectColors[i]);
			editor.putInt("unread_color" + Integer.toString(i), Settings2.unreadColors[i]);
			editor.putInt("selected_color" + Integer.toString(i), Settings2.selectedColors[i]);
			editor.putInt("background_color" + Integer.toString(i), Settings2.backgroundColors[i]);
			editor.putInt("icon_color_" + Integer.toString(i), Settings2.iconColors[i]);
			editor.putInt("icon_color_text" + Integer.toString(i), Settings2.iconTextColors[i]);
			editor.putInt("swipe_background_color" + Integer.toString(i), Settings2.swipeBackgroundColors[i]);
			editor.putInt("swipe_text_color" + Integer.toString(i), Settings2.swipeTextColors[i]);
		}
		editor.putBoolean("default_subject_color", Settings2.defaultSubjectColor);
		editor.putBoolean("default_background_color", Settings2.defaultBackgroundColor);
		editor.putBoolean("message_plain_text", Settings2.messagePlainText);
		editor.putBoolean("use_pin", Settings2.usePin);
		editor.putString("pin", OwaHelper.encryptString(context, "ENCRYPTION_KEY_PLACEHOLDER",
				Settings2.pin, false));
		editor.putString("unlock_account", Settings2.unlockAccount);
		editor.putString("unlock_secret", Settings2.unlockSecret);
		editor.putBoolean("no_templates", Settings2.noTemplates);
		editor.putBoolean("disable_connection_check", Settings2.disableConnectionCheck);
		editor.putBoolean("enableVolumeButtonHandling", Settings2.volumeButtonHandling);
		editor.putString("useragent", Settings2.userAgent);
		editor.putBoolean("ssl_proceed", Settings2.sslProceed);
	}

	/**
	 * orientation -1 always hides both tab rows. iconLabels 1 shows the icon row, 2 the text row.
	 * For 0 the choice follows orientation: landscape gives the text row, else the icon row. iconLabels
	 * values map to different applyTabLayout modes, so the two numberings must not be mixed.
	 */
	public static void updateTabLayout(HorizontalScrollView iconToolbar,
			HorizontalScrollView textToolbar, RelativeLayout layout, int orientation) {
		if (orientation == -1) {
			Settings2.applyTabLayout(iconToolbar, textToolbar, layout, -1);
			return;
		}
		// An iconLabels value outside 0 to 2 matches no case and leaves the layout as it was.
		switch (Settings2.iconLabels) {
		case 1:
			Settings2.applyTabLayout(iconToolbar, textToolbar, layout, 0);
			break;
		case 2:
			Settings2.applyTabLayout(iconToolbar, textToolbar, layout, 1);
			break;
		case 0:
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				Settings2.applyTabLayout(iconToolbar, textToolbar, layout, 1);
				break;
			default:
				Settings2.applyTabLayout(iconToolbar, textToolbar, layout, 0);
				break;
			}
		}
	}

	/**
	 * Returns the alias when one is set and the username otherwise. The alias slot must be
	 * non-null.
	 */
	public static String getAccountName(int index) {
		if (Settings2.aliases[index].length() == 0)
			return Settings2.usernames[index];
		return Settings2.aliases[index];
	}

	/**
	 * Appends an OWA query string directly to submitUrl. Example: with submitUrl set to host/owa/,
	 * MAIL_FOLDER gives host/owa/?ae=Folder&t=IPF.Note. Only the two contact ids pass through
	 * encodeUrlComponent; OPTIONS and CONTACT_FOLDER_ID append data as given. An action with no
	 * case returns an empty string.
	 */
	public static String buildUrl(OwaHelper.OwaAction action, String data) {
		switch (action) {
		// Contacts
		case CONTACT:
			return Settings2.submitUrl + "?ae=Item&t=AD.RecipientType.User&id="
					+ OwaHelper.encodeUrlComponent(data);
		case FOLDER_CONTACT:
			return Settings2.submitUrl + "?ae=Item&t=IPM.Contact&id="
					+ OwaHelper.encodeUrlComponent(data);
		// Options
		case OPTIONS:
			return Settings2.submitUrl + "?ae=Options&t=" + data;
		case MANAGE_FOLDERS:
			return Settings2.submitUrl + "?ae=Dialog&t=FolderManagement&m=0";
		case ADDRESS_BOOK:
			return Settings2.submitUrl + "?ae=Dialog&t=AddressBook&ctx=1";
		// Folders
		case CONTACT_FOLDER:
			return Settings2.submitUrl + "?ae=Folder&t=IPF.Contact";
		case CONTACT_FOLDER_ID:
			return Settings2.submitUrl + "?ae=Folder&t=IPF.Contact&id=" + data;
		case MAIL_FOLDER:
			return Settings2.submitUrl + "?ae=Folder&t=IPF.Note";
		// New item
		case NEW_MAIL:
		// All three new-mail variants open the same compose URL.
		case NEW_MAIL_ATTCH:
		case NEW_MAIL_SAVE:
			return Settings2.submitUrl + "?ae=Item&t=IPM.Note&a=New";
		case CALENDAR:
			return Settings2.submitUrl + "?ae=Folder&t=IPF.Appointment";
		}
		return "";
	}

	/**
	 * Ignores an address that matches an existing entry case-insensitively, using English case
	 * folding. An exception during that scan, such as one from a null slot, abandons the add.
	 */
	private static void addAddress(String addr) {
		try {
			for (String item : Settings2.addressBook)
				if (item.toUpperCase(Locale.ENGLISH).equals(addr.toUpperCase(Locale.ENGLISH)))
					return;
		} catch (Exception ex1) {
			return;
		}
		int firstEmpty = -1;
		for (int i = 0; i < Settings2.addressBook.length; i++) {
			if (Settings2.addressBook[i].length() == 0) {
				firstEmpty = i;
				break;
			}
		}
		// With no free slot, every entry moves down by one and the entry in slot 0 is dropped. The
		// new address then goes into the last slot, so the book keeps the 32 most recent
		// additions.
		if (firstEmpty == -1) {
			System.arraycopy(Settings2.addressBook, 1, Settings2.addressBook, 0,
					Settings2.addressBook.length - 1);
			firstEmpty = Settings2.addressBook.length - 1;
		}
		Settings2.addressBook[firstEmpty] = addr;
	}

	/**
	 * On Jelly Bean and newer, a state list shows a fixed pressed colour over the account's icon
	 * colour. Older versions get the plain icon colour with no pressed state.
	 */
	@SuppressLint("NewApi")
	private static void styleImageButton(ImageButton button) {
		if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(0xffd4770a));
			background.addState(new int[] {}, new ColorDrawable(Settings2.iconColors[Settings2.selectedAccount]));
			button.setBackground(background);
		} else {
			button.setBackgroundColor(Settings2.iconColors[Settings2.selectedAccount]);
		}
	}

	/**
	 * The stored size is multiplied by scale and truncated: iconDx 50 with scale 1.5 gives a
	 * minimum width of 75. A resId of 0 adds no icon.
	 */
	public static void setupIconButton(Context context, ImageButton button, int resId, float scale) {
		button.setMinimumWidth((int) (Settings2.iconDx * scale));
		button.setMinimumHeight((int) (Settings2.iconDy * scale));
		Settings2.styleImageButton(button);
		if (resId != 0)
			OwaHelper.setButtonIconEnabled(context, true, button, resId,
					Settings2.iconTextColors[Settings2.selectedAccount]);
	}

	/**
	 * Applies the same pressed and normal backgrounds as styleImageButton, for text buttons.
	 */
	@SuppressLint("NewApi")
	private static void styleButton(Button button) {
		if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(0xffd4770a));
			background.addState(new int[] {}, new ColorDrawable(Settings2.iconColors[Settings2.selectedAccount]));
			button.setBackground(background);
		} else {
			button.setBackgroundColor(Settings2.iconColors[Settings2.selectedAccount]);
		}
	}

	/**
	 * Only the minimum height is scaled here. The text and any icon take the account's icon text
	 * colour.
	 */
	public static void setupButton(Context context, Button button, int resId, float scale) {
		button.setMinimumHeight((int) (Settings2.iconDy * scale));
		button.setTextColor(Settings2.iconTextColors[Settings2.selectedAccount]);
		Settings2.styleButton(button);
		if (resId != 0)
			OwaHelper.setTextButtonIcon(context, true, button, resId,
					Settings2.iconTextColors[Settings2.selectedAccount]);
	}

	/**
	 * Empty input returns an empty string without calling encryptString. hashOnly is passed
	 * through unchanged.
	 */
	public static String encrypt(Context context, String password, boolean hashOnly) {
		if (password.length() == 0)
			return "";
		return OwaHelper.encryptString(context, password, "ENCRYPTION_KEY_PLACEHOLDER", hashOnly);
	}

	/**
	 * Returns false when either unlock field is empty. It then tries three checks in order and
	 * returns true on the first match. The first two decrypt the secret with the account as key,
	 * in hash-only mode and then in full mode, and compare the result with the fixed key string.
	 * The last compares the hex of AesCipher's encryption of the account with the secret. An
	 * exception in that last step counts as no match.
	 */
	public static boolean checkUnlockCredentials(Context context) {
		if (Settings2.unlockAccount.length() == 0)
			return false;
		if (Settings2.unlockSecret.length() == 0)
			return false;
		boolean hashOnly = true;
		String check = OwaHelper.decryptString(context, Settings2.unlockAccount, Settings2.unlockSecret,
				hashOnly);
		if (check.equals("ENCRYPTION_KEY_PLACEHOLDER"))
			return true;
		hashOnly = false;
		check = OwaHelper.decryptString(context, Settings2.unlockAccount, Settings2.unlockSecret,
				hashOnly);
		if (check.equals("ENCRYPTION_KEY_PLACEHOLDER"))
			return true;
		try {
			byte[] tmpCipher = new AesCipher().encrypt(Settings2.unlockAccount);
			check = AesCipher.toHex(tmpCipher);
			if (check.equals(Settings2.unlockSecret))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * On Honeycomb and newer it sets the theme and colours the action bar with the account's icon
	 * colour. Any exception, including one from a null action bar, is swallowed and also skips the
	 * status-bar step below.
	 */
	@SuppressLint("NewApi")
	public static void applyTheme(Activity activity, boolean showBack) {
		try {
			if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
				activity.setTheme(Settings2.theme);
				ActionBar actionBar = activity.getActionBar();
				actionBar.setBackgroundDrawable(new ColorDrawable(Settings2.iconColors[Settings2.selectedAccount]));
				actionBar.setDisplayHomeAsUpEnabled(showBack);
			}
			if (!OwaHelper.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
				return;
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int r = Color.red(Settings2.iconColors[Settings2.selectedAccount]);
			int g = Color.green(Settings2.iconColors[Settings2.selectedAccount]);
			int b = Color.blue(Settings2.iconColors[Settings2.selectedAccount]);
			// Each channel is scaled to 90% and truncated, so 200 becomes 180. Color.rgb then
			// makes the status bar colour fully opaque.
			r = (int) (r * 0.9);
			g = (int) (g * 0.9);
			b = (int) (b * 0.9);
			window.setStatusBarColor(Color.rgb(r, g, b));
		} catch (Exception ex) {
		}
	}

	public static int getBackgroundColor() {
		return Settings2.backgroundColors[Settings2.selectedAccount];
	}
}
