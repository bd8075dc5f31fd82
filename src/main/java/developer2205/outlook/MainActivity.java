/*
 * Main mailbox screen: a WebView loads web-mail pages and runs scripts from OwaScriptBridge, and
 * the parsed messages are drawn as native rows in a scroll view. Each loadPage call stores a
 * LoadStep in pendingLoad, and pageClient.onPageFinished reads and resets it to choose the next
 * script, so login, list reading, folders, options and contacts run as a chain of page loads. Work
 * arriving through the post methods is wrapped in handler.post, so it runs on the thread that
 * built the activity. Session, account and UI flags live in static fields of OwaHelper and
 * Settings2, which this activity shares with the screens it starts.
 */
package developer2205.outlook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shows list of messages
 */
public class MainActivity extends Activity {
	private final String logTag = MainActivity.class.getSimpleName();

	/**
	 * Both fields alias this activity so the anonymous listeners below can pass it without writing
	 * MainActivity.this.
	 */
	private final Context context = this;
	private final MainActivity activity = this;
	/**
	 * Scroll view that also reports scroll changes; those changes cancel a pending long-click.
	 */
	private MyScrollView messageScrollView;
	private LinearLayout messageListLayout, adViewContainer;
	private RelativeLayout navLayout;
	private ImageButton newMailButton, calendarButton, contactsButton, folderButton, sortByButton, refreshButton, toolsButton,
			emptyButton, firstPageButton, prevPageButton, nextPageButton, lastPageButton;
	private HorizontalScrollView toolbarScroll, toolbarTextScroll;
	private Button newMailLabel, calendarLabel, contactsLabel, folderButtonText, sortByLabel, refreshButtonText, toolsLabel,
			emptyLabel;
	private WebView webView, adWebView;
	private ProgressBar progressBar;
	private TextView swipeText;
	private SwipeTouchListener swipeTouchListener;
	/**
	 * Number of selected messages counted by the last rebuildMessageList; tools() toggles
	 * multi-select when it is 0 and opens the actions menu otherwise.
	 */
	private int selectedCount = 0;
	/**
	 * Forces checkbox rows even when nothing is selected; a checkbox tap clears it again, and the
	 * rows then stay in select mode only while messages remain selected.
	 */
	private boolean multiSelect = false;
	/**
	 * Subject and text from an ACTION_SEND share; they are turned into a new mail once, the first
	 * time the toolbar is enabled after login, then cleared.
	 */
	private String sharedSubject = null, sharedText = null;
	/**
	 * loginRetries counts failed submits since the last LOGIN_FORM step; fallbackCount limits the
	 * logon.aspx fallback to one per login() call.
	 */
	private int loginRetries = 0, fallbackCount = 0;
	/**
	 * toastShowing is true from the moment a queued message is scheduled until the queue has
	 * drained and the alias title is restored.
	 */
	private boolean toastShowing = false;
	private final List<String> toastQueue = new ArrayList<>();
	/**
	 * Last URL that finished loading; reloadMessages makes it the submit URL.
	 */
	private String currentUrl = "";
	/**
	 * Built with the activity, so every runnable posted here runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Exposed to page scripts as the JavaScript object "android"; it holds the message list,
	 * paging flags, options and folder counts read from the pages.
	 */
	private final OwaScriptBridge jsBridge = new OwaScriptBridge(this);
	/**
	 * Step that the next finished page load belongs to; set by loadPage just before loadUrl and
	 * reset to GET_LIST on each onPageFinished.
	 */
	LoadStep pendingLoad = LoadStep.GET_LIST;
	/**
	 * Decides what openContacts does once contact folders are known: show the contact source
	 * picker (SELECT) or open a new mail (COMPOSE).
	 */
	private ContactAction contactsMode = ContactAction.SELECT;
	private com.facebook.ads.AdView facebookBanner;
	private com.facebook.ads.InterstitialAd interstitialAd;
	/**
	 * Set true when the interstitial ad loads and false on an ad error.
	 */
	private boolean interstitialReady;

	public void calendar(View v) {
		// The target goes into OwaHelper because the intent below carries no extras.
		OwaHelper.setTarget(OwaHelper.OwaAction.CALENDAR, "");
		startActivity(new Intent(context, WebActivity.class));
	}

	/**
	 * Contact folders are cached in OwaHelper.contactFolders; if empty, the contact-folder page is
	 * loaded and the chain continues through onContactFoldersRead and the GET_CONTACT_FOLDERS_DONE
	 * step before openContacts runs.
	 */
	public void contacts(View v) {
		contactsMode = ContactAction.SELECT;
		if (OwaHelper.contactFolders.size() > 0)
			openContacts();
		else
			loadPage(LoadStep.GET_CONTACT_FOLDERS, Settings2.buildUrl(OwaHelper.OwaAction.CONTACT_FOLDER, ""));
	}

	public void empty(View v) {
		// Clicks the page's empty-folder link under REFRESH, so the list is read again once the
		// resulting page finishes.
		loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkHdremptyfolder"));
	}

	public void exit(View v) {
		stopActivity("exit");
	}

	public void folder(View v) {
		webView.loadUrl(jsBridge.fillFolders(0));
	}

	public void new_mail(View v) {
		// Composing waits for the contact folders: with none cached it loads them in COMPOSE mode,
		// and openContacts then starts ComposeActivity.
		if (OwaHelper.contactFolders.size() == 0) {
			contactsMode = ContactAction.COMPOSE;
			loadPage(LoadStep.GET_CONTACT_FOLDERS, Settings2.buildUrl(OwaHelper.OwaAction.CONTACT_FOLDER, ""));
		} else {
			OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL;
			startActivity(new Intent(context, ComposeActivity.class));
		}
	}

	/**
	 * Request code 1 is the settings screen and 2 the message screen. RESULT_OK from settings
	 * saves and reapplies everything and logs in if no session exists; RESULT_OK from a message
	 * refreshes the list; RESULT_FIRST_USER from a message asks to delete it. Other codes do
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OwaHelper.logDebug(logTag, "onActivityResult.requestCode:" + Integer.toString(requestCode) + ",resultCode:" + Integer.toString(resultCode));

		switch (resultCode) {
			case RESULT_OK:
				if (requestCode == 1) // settings
				{
					// Settings are saved first so that the theme, login and notification calls
					// below work with the values just edited; a new login starts only when
					// OwaHelper.loggedIn is false.
					savePreferences();
					updateToolbarIcons();
					Settings2.applyTheme(this, false);

					// new login
					if (!OwaHelper.loggedIn)
						login(false);

					Settings2.updateNotifications(this);
				}

				if (requestCode == 2) // message
					refresh(null);
				break;

			case RESULT_FIRST_USER:
				switch (requestCode) {
					case 2: // message
						confirmDelete();
						break;
				}
				break;
		}
	}

	/**
	 * The tab layout depends on orientation, so the toolbar is laid out again, and ads are
	 * reloaded while the app is locked.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// ad
		if (!OwaHelper.unlocked)
			loadAds();

		// layout
		updateToolbarIcons();
	}

	/**
	 * Order matters: intent extras are read, then preferences and theme are applied before the
	 * layout is inflated, then views are bound, listeners and the WebView are set up, ads are
	 * started, and finally the PIN gate or login begins.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OwaHelper.logDebug(logTag, "onCreate");
		OwaHelper.mainActivity = activity;

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (action != null)
			OwaHelper.logDebug(logTag, action);

		// startFromBoot
		OwaHelper.startedFromBoot = false;

		// The boot flag is cleared on every create and is set only by an ACTION_VIEW intent
		// carrying START_FROM_BOOT; rebuildMessageList and setMessageListVisible finish the
		// activity while it is set.
		if (Intent.ACTION_VIEW.equals(action)) {
			OwaHelper.startedFromBoot = intent.getBooleanExtra("START_FROM_BOOT", false);
			if (OwaHelper.startedFromBoot)
				OwaHelper.logDebug(logTag, "START_FROM_BOOT");
		}

		// intent.send
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			OwaHelper.logDebug(logTag, type);
			// Only text shares are kept; other MIME types are ignored.
			if (type.startsWith("text/")) {
				OwaHelper.logDebug(logTag, "startsWithText");
				sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
		}

		// theme
		loadPreferences();
		// Preferences are loaded before the theme is applied, and both come before setContentView
		// so the layout inflates with the chosen theme.
		Settings2.applyTheme(this, false);

		// content
		setContentView(R.layout.activity_main);
		OwaHelper.logDebug("", "---------- START-UP ----------");

		// bind
		adWebView = findViewById(R.id.adWeb);
		adViewContainer = findViewById(R.id.adViewFB);
		messageScrollView = findViewById(R.id.messageList);
		messageListLayout = findViewById(R.id.messageListVert);
		progressBar = findViewById(R.id.webprogress);
		webView = findViewById(R.id.web);
		navLayout = findViewById(R.id.navlayout);
		folderButton = findViewById(R.id.folder);
		folderButtonText = findViewById(R.id.folder2);
		refreshButton = findViewById(R.id.refresh);
		refreshButtonText = findViewById(R.id.refresh2);
		firstPageButton = findViewById(R.id.page_first);
		prevPageButton = findViewById(R.id.page_prev);
		nextPageButton = findViewById(R.id.page_next);
		lastPageButton = findViewById(R.id.page_last);
		sortByButton = findViewById(R.id.sortby);
		sortByLabel = findViewById(R.id.sortby2);
		toolsButton = findViewById(R.id.tools);
		toolsLabel = findViewById(R.id.tools2);
		contactsButton = findViewById(R.id.contacts);
		contactsLabel = findViewById(R.id.contacts2);
		calendarButton = findViewById(R.id.calendar);
		calendarLabel = findViewById(R.id.calendar2);
		newMailButton = findViewById(R.id.new_mail);
		newMailLabel = findViewById(R.id.new_mail2);
		swipeText = findViewById(R.id.swipe);
		toolbarScroll = findViewById(R.id.toolbar);
		toolbarTextScroll = findViewById(R.id.toolbarText);
		emptyButton = findViewById(R.id.empty);
		emptyLabel = findViewById(R.id.empty2);

		// long-click
		folderButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long-click on the folder button or its label calls fillFolders with 1 instead
				// of the 0 a plain click uses.
				webView.loadUrl(jsBridge.fillFolders(1));
				return true;
			}
		});
		folderButtonText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				webView.loadUrl(jsBridge.fillFolders(1));
				return true;
			}
		});
		// A long-click on refresh always runs a full login rather than a list reload.
		refreshButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				login(false);
				return true;
			}
		});
		refreshButtonText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				login(false);
				return true;
			}
		});

		// buttons
		updateToolbarEnabled(false);
		// Toolbar actions stay disabled and paging buttons invisible until login reaches the
		// mailbox and updateToolbarEnabled(true) runs.
		OwaHelper.setButtonVisibleOrInvisible(firstPageButton, false);
		OwaHelper.setButtonVisibleOrInvisible(prevPageButton, false);
		OwaHelper.setButtonVisibleOrInvisible(nextPageButton, false);
		OwaHelper.setButtonVisibleOrInvisible(lastPageButton, false);
		emptyButton.setVisibility(View.GONE);
		emptyLabel.setVisibility(View.GONE);

		OwaHelper.initCookieSync(this);

		// webview
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUserAgentString(Settings2.userAgent);
		// JavaScript must be on for the bridge scripts passed to loadUrl; the bridge is reachable
		// from page scripts as "android".
		webView.addJavascriptInterface(jsBridge, "android");
		webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(chromeClient);

		// swipe/long-click
		swipeTouchListener = new SwipeTouchListener(this, new ViewEventListener() {
			@Override
			public void onPrimaryClick(View view) {
				OwaHelper.longClickCancelled = true;
			}

			@Override
			public void onSecondaryClick(View view) {
				OwaHelper.longClickCancelled = true;
				// Secondary and tertiary gestures on the title page forward and back, but only
				// when the bridge reports that such a page exists.
				if (jsBridge.hasNext)
					activity.page_next(null);
			}

			@Override
			public void onTertiaryClick(View view) {
				OwaHelper.longClickCancelled = true;
				if (jsBridge.hasPrev)
					activity.page_prev(null);
			}

			@Override
			public void onQuaternaryClick(View view) {
				OwaHelper.longClickCancelled = true;
			}

			// Emulates a long-click with a timer. On DOWN, if more than the long-press timeout has
			// passed since the last touch, the time is recorded, the cancel flag cleared, and
			// performLongClick is scheduled after the timeout. With a 500 ms timeout: UP at 300 ms
			// marks the click cancelled and the click goes through; UP at 600 ms finds the
			// long-click already fired at 500 ms and returns true to swallow the click.
			@Override
			public boolean onTouch(final View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_UP:
						if (System.currentTimeMillis() - OwaHelper.lastTouchTime >= ViewConfiguration.getLongPressTimeout())
							return true; // we already processed long-click
						OwaHelper.lastTouchTime = System.currentTimeMillis(); // update run-time
						OwaHelper.longClickCancelled = true;
						break;

					case MotionEvent.ACTION_DOWN:
						if (System.currentTimeMillis() - OwaHelper.lastTouchTime > ViewConfiguration.getLongPressTimeout()) {
							OwaHelper.lastTouchTime = System.currentTimeMillis();
							OwaHelper.longClickCancelled = false;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!OwaHelper.longClickCancelled) // not cancelled? force this to be a long-click
										view.performLongClick();
								}
							}, ViewConfiguration.getLongPressTimeout());
						}
				}
				// Returning false lets the view still handle its own click after this listener.
				return false; // onTouch && !onClick at the same time
			}
		}, 0.5F);
		swipeText.setOnTouchListener(swipeTouchListener);
		// An UP within the long-press timeout cancels the scheduled long-click; performClick is
		// called on every UP.
		messageScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (System.currentTimeMillis() - OwaHelper.lastTouchTime < ViewConfiguration.getLongPressTimeout()) {
							OwaHelper.lastTouchTime = System.currentTimeMillis();
							OwaHelper.longClickCancelled = true;
						}
						v.performClick();
						break;
				}
				return false; // onTouch && !onClick at the same time
			}
		});
		messageScrollView.setScrollViewListener(new ScrollListener() {
			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Scrolling the list is never a long-press, so any pending long-click timer is
				// cancelled.
				OwaHelper.longClickCancelled = true; // reset long-click timer
			}
		});

		// ad
		OwaHelper.unlocked = Settings2.checkUnlockCredentials(activity);
		// Unlock credentials decide whether ads are created at all; when unlocked the fallback ad
		// view is only made invisible.
		if (OwaHelper.unlocked)
			OwaHelper.logDebug(logTag, "unlock");

		if (!OwaHelper.unlocked) {
			// The banner is added to its container here; its listener toggles the fallback web ad.
			facebookBanner = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.FULL_WIDTH_90);
			adViewContainer.addView(facebookBanner);

			facebookBanner.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {
					OwaHelper.logDebug(logTag, "Facebook Ad Error: " + adError.getErrorMessage());
					// A banner failure reveals the fallback ad page loaded by loadAds; a loaded
					// banner hides it again.
					adWebView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdLoaded(Ad ad) {
					OwaHelper.logDebug(logTag, "Facebook Ad Loaded");
					adWebView.setVisibility(View.GONE);
				}

				@Override
				public void onAdClicked(Ad ad) {
					OwaHelper.logDebug(logTag, "Facebook Ad Clicked");
				}

				@Override
				public void onLoggingImpression(Ad ad) {
					OwaHelper.logDebug(logTag, "Facebook Ad LoggingImpression");
				}
			});

			// The interstitial only updates interstitialReady through its listener.
			interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {
					OwaHelper.logDebug(logTag, "Facebook InterstitialAd Error: " + adError.getErrorMessage());
					interstitialReady = false;
				}

				@Override
				public void onAdLoaded(Ad ad) {
					OwaHelper.logDebug(logTag, "Facebook InterstitialAd Loaded");
					interstitialReady = true;
				}

				@Override
				public void onAdClicked(Ad ad) {

				}

				@Override
				public void onLoggingImpression(Ad ad) {
					OwaHelper.logDebug(logTag, "Facebook InterstitialAd LoggingImpression");
				}
			});

			// Trial and rating checks run only with a network connection.
			if (OwaHelper.isNetworkAvailable(this))
				TrialManager.checkTrialPeriod(this);

			loadAds();
		} else
			adWebView.setVisibility(View.INVISIBLE);

		if (OwaHelper.isNetworkAvailable(this))
			RateHelper.checkRateDialog(this);

		// init UI
		updateToolbarIcons();
		// Tools and sort stay disabled until a non-empty list is built.
		updateSortButtons(0);

		// After clearing notifications, the security gate follows: with a PIN configured
		// showPinDialog must succeed before startLogin runs, otherwise startLogin runs at once.
		OwaHelper.clearNotifications(context);

		// security gate
		if (Settings2.usePin)
			showPinDialog(false);
		else
			startLogin();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Ad objects exist only when the app started locked, hence the null checks.
		OwaHelper.logDebug(logTag, "onDestroy");

		if (facebookBanner != null)
			facebookBanner.destroy();

		if (interstitialAd != null)
			interstitialAd.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes the activity instead of navigating the WebView history.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			stopActivity("onKeyDown");
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about:
				AboutDialog.showAbout(this, jsBridge.aboutCss());
				break;

			case R.id.switch_external:
				OwaHelper.openUrl(activity, Settings2.submitUrl);
				break;

			case R.id.menu_change_account:
				chooseAccount();
				break;

			case R.id.menu_login:
				login(false);
				break;

			case R.id.menu_manage_folders:
				OwaHelper.setTarget(OwaHelper.OwaAction.MANAGE_FOLDERS, "");
				startActivity(new Intent(context, WebActivity.class));
				break;

			case R.id.menu_options:
				// Option labels are read once; if none are cached, the options page is loaded
				// under GET_OPTIONS so its finished load runs the options-reading script.
				if (jsBridge.optionLabels.size() > 0)
					openOptionsDialog();
				else
					loadPage(LoadStep.GET_OPTIONS, Settings2.buildUrl(OwaHelper.OwaAction.OPTIONS, "About"));

				break;

			case R.id.menu_search:
				openSearch();
				break;

			case R.id.menu_settings:
				// Request code 1 is matched in onActivityResult to save and reapply settings.
				startActivityForResult(new Intent(context, SettingsActivity.class), 1);
				break;

			case R.id.menu_sign_out:
				// Sign-out runs under GET_LIST, so the page that follows is checked for the
				// signed-out state.
				loadPage(LoadStep.GET_LIST, jsBridge.signOut());
				break;
		}
		return true;
	}

	/**
	 * Items are addressed by position, so these indexes must follow the item order in R.menu.main;
	 * change account shows only with more than one account, and the others need a session.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// dynamic
		menu.getItem(1).setVisible(Settings2.countAccounts() > 1); // change account
		menu.getItem(3).setEnabled(OwaHelper.loggedIn); // manage folder
		menu.getItem(4).setEnabled(OwaHelper.loggedIn); // folder options
		menu.getItem(5).setEnabled(OwaHelper.loggedIn); // search
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only request code 1 is handled: a grant opens the unlock dialog, a denial shows the
			// contacts-permission error.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					TrialManager.showUnlockDialog(getString(R.string.unlock_app), activity, activity, null);
				else
					OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.permission_contacts_needed));
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		OwaHelper.logDebug(logTag, "onStart");
	}

	@Override
	protected void onStop() {
		// Preferences are saved on every stop so state survives the process being killed while in
		// the background.
		savePreferences();
		super.onStop();
		OwaHelper.logDebug(logTag, "onStop");
	}

	public void page_first(View v) {
		// Each paging button clicks the matching page link under REFRESH, so the list of the new
		// page is read after it loads.
		loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkFrstPgHdr"));
	}

	public void page_last(View v) {
		loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkLstPgHdr"));
	}

	public void page_next(View v) {
		loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkNxtPgHdr"));
	}

	public void page_prev(View v) {
		loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkPrvPgHdr"));
	}

	public void refresh(View v) {
		// Without a session, refresh becomes a full login.
		if (OwaHelper.loggedIn)
			loadPage(LoadStep.REFRESH, jsBridge.refresh());
		else
			login(false);
	}

	public void sortby(View v) {
		final DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int index) {
				// Dialog positions follow the items list below; for from/to and date, several
				// column ids are handed to idOnClick.
				switch (index) {
					case 0:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColFrom", "lnkColTo"));
						break;

					case 1:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColSubject"));
						break;

					case 2:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColDeliveryTime", "lnkColSentTime", "lnkColReceivedTime"));
						break;

					case 3:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColSize"));
						break;

					case 4:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColImportance"));
						break;

					case 5:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColMailIcon"));
						break;

					case 6:
						loadPage(LoadStep.REFRESH, jsBridge.idOnClick("lnkColHasAttachment"));
						break;
				}
			}
		};

		// The order here fixes the indexes handled in sortListener.
		List<String> items = new ArrayList<>();
		items.add(getString(R.string.sort_fromto));
		items.add(getString(R.string.sort_subject));
		items.add(getString(R.string.sort_date));
		items.add(getString(R.string.sort_size));
		items.add(getString(R.string.sort_importance));
		items.add(getString(R.string.sort_mestype));
		items.add(getString(R.string.sort_attachment));
		OwaHelper.showListDialog(getString(R.string.sort_order), this, sortListener, null, items, null);
	}

	public void tools(View v) {
		// With nothing selected, the button toggles checkbox mode; with a selection, it opens the
		// actions menu whose indexes follow the item order below.
		if (selectedCount == 0) {
			multiSelect = !multiSelect;
			rebuildMessageList();
		} else {
			final DialogInterface.OnClickListener toolsListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int index) {
					switch (index) {
						case 0:
							moveSelected();
							break;

						case 1:
							deleteSelected();
							break;

						case 2:
							junkSelected();
							break;

						case 3:
							markReadSelected();
							break;

						case 4:
							markUnreadSelected();
							break;
					}
				}
			};

			List<String> items = new ArrayList<>();
			items.add(getString(R.string.move));
			items.add(getString(R.string.delete));
			items.add(getString(R.string.junk));
			items.add(getString(R.string.mark_read));
			items.add(getString(R.string.mark_unread));
			OwaHelper.showListDialog(getString(R.string.selected_messages), this, toolsListener, null, items, null);
		}
	}

	/**
	 * Shows the folder picker for a move; picking sets the move form's folder list and clicks its
	 * move button, while cancelling clicks the close link and goes back to the list under
	 * GET_LIST.
	 */
	private void moveToFolder() {
		OwaHelper.ItemSelectListener listener = new OwaHelper.ItemSelectListener() {
			@Override
			public void onItemSelected(int index) {
				loadPage(LoadStep.REFRESH, jsBridge.changeFolder("selfld", index, "btnmv"));
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadPage(LoadStep.GET_LIST, jsBridge.lnkClose());
			}
		};

		OwaHelper.showFavFolderPicker(this, listener, cancelListener, false);
	}

	/**
	 * Copies the folder count read from the page into the bridge's count.
	 */
	private void storeFolderCount() {
		jsBridge.count = jsBridge.folderCount;
	}

	/**
	 * Called at start-up, on rotation and after settings change, since tab layout, colours and
	 * icon sizes depend on orientation, theme and screen density.
	 */
	@SuppressWarnings("deprecation")
	private void updateToolbarIcons() {
		// tabs
		Settings2.updateTabLayout(toolbarScroll, toolbarTextScroll, navLayout, getResources().getConfiguration().orientation);

		// background
		toolbarScroll.setBackgroundColor(Settings2.getIconColor());
		toolbarTextScroll.setBackgroundColor(Settings2.getIconColor());

		// menu-setup
		float density = getResources().getDisplayMetrics().density;
		Settings2.setupIconButton(this, folderButton, R.drawable.ic_folder, density);
		Settings2.setupIconButton(this, refreshButton, R.drawable.ic_refresh, density);
		Settings2.setupIconButton(this, sortByButton, R.drawable.ic_sortby, density);
		Settings2.setupIconButton(this, toolsButton, R.drawable.ic_tools, density);
		Settings2.setupIconButton(this, contactsButton, R.drawable.ic_address_book, density);
		Settings2.setupIconButton(this, newMailButton, R.drawable.ic_new_mail, density);
		Settings2.setupIconButton(this, calendarButton, R.drawable.ic_calendar, density);
		Settings2.setupIconButton(this, emptyButton, R.drawable.ic_trash, density);

		Settings2.setupButton(this, folderButtonText, R.drawable.ic_folder, density);
		Settings2.setupButton(this, refreshButtonText, R.drawable.ic_refresh, density);
		Settings2.setupButton(this, sortByLabel, R.drawable.ic_sortby, density);
		Settings2.setupButton(this, toolsLabel, R.drawable.ic_tools, density);
		Settings2.setupButton(this, contactsLabel, R.drawable.ic_address_book, density);
		Settings2.setupButton(this, newMailLabel, R.drawable.ic_new_mail, density);
		Settings2.setupButton(this, calendarLabel, R.drawable.ic_calendar, density);
		Settings2.setupButton(this, emptyLabel, R.drawable.ic_trash, density);
	}

	/**
	 * Rebuilds every row from jsBridge.messageList and recalculates selectedCount, the unread
	 * count and the paging, sort and title widgets. Must run on the UI thread; refreshMessageList
	 * posts it there.
	 */
	private void rebuildMessageList() {
		// callbacks
		final View.OnClickListener messageClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's tag holds its ThreadEntry; the message URL is the submit URL plus the
				// entry name, and a message opens only when the trial has not expired.
				OwaHelper.currentMessage = (ThreadEntry) v.getTag();
				OwaHelper.messageUrl = Settings2.submitUrl + OwaHelper.currentMessage.name;
				OwaHelper.logDebug(logTag, "msgClick:" + OwaHelper.messageUrl);

				if (OwaHelper.isTrialExpired())
					TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, activity, null);
				else
					startActivityForResult(new Intent(context, MessageActivity.class), 2);
			}
		};

		final View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMessageMenu((ThreadEntry) v.getTag());
				return true;
			}
		};

		final View.OnClickListener checkClick = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A checkbox tap ends the forced multi-select; select mode then continues only
				// while at least one message stays selected.
				multiSelect = false;
				ThreadEntry message = (ThreadEntry) v.getTag();
				message.selected = !message.selected;
				refreshMessageList();
			}
		};

		// update unread count / number selected
		int unreadCount = 0;
		// Both counters start at zero on every rebuild, so they reflect the current list only.
		selectedCount = 0;

		// refresh messageList background
		if (!Settings2.defaultBackgroundColor)
			messageScrollView.setBackgroundColor(Settings2.getBackgroundColor());

		// populate messageList
		messageListLayout.removeAllViews();
		// Old rows are dropped first, so a rebuild never duplicates entries.
		LinearLayout row;

		// Checkbox rows get no open-click and no swipe listener, so taps in select mode only
		// toggle selection.
		Boolean selectMode = multiSelect || (jsBridge.messageListSelectedCount() > 0);
		int messageCount = 0;
		// Iteration is done under the list's lock, so code that locks the same list cannot change
		// it mid-loop.
		synchronized (jsBridge.messageList) {
			for (ThreadEntry message : jsBridge.messageList) {
				messageCount++;
				if (message.selected)
					selectedCount++;
				// A bold entry counts as unread.
				if (message.bold) // this determines unread
					unreadCount++;
				if (selectMode)
					row = message.createView(this, true, null, longClick, checkClick, null);
				else
					row = message.createView(this, false, messageClick, longClick, checkClick, swipeTouchListener);
				messageListLayout.addView(row);
			}
		}

		// The unread total is shared through Settings2. After that, a boot-started activity
		// finishes once one list has been built.
		Settings2.unreadCount = unreadCount;

		// startedFromBoot means activity-initiated
		if (OwaHelper.startedFromBoot)
			stopActivity("startFromBoot");

		updateSortButtons(messageCount);

		// spacer as high as the ad view below the list
		if (!OwaHelper.unlocked) {
			// An empty row as tall as the ad view keeps the last message from being covered by the
			// ad.
			row = new LinearLayout(this);
			row.setMinimumHeight(adWebView.getHeight());
			messageListLayout.addView(row);
		}

		// paging buttons
		OwaHelper.setButtonVisibleOrInvisible(firstPageButton, jsBridge.hasFirst);
		// Paging buttons follow the flags the bridge read from the current page.
		OwaHelper.setButtonVisibleOrInvisible(prevPageButton, jsBridge.hasPrev);
		OwaHelper.setButtonVisibleOrInvisible(nextPageButton, jsBridge.hasNext);
		OwaHelper.setButtonVisibleOrInvisible(lastPageButton, jsBridge.hasLast);
		storeFolderCount();

		// title
		swipeText.setText(Settings2.getCurrentAlias());
		// A black swipe background means the layout's own background is left in place.
		if (Settings2.getSwipeBackgroundColor() != Color.BLACK)
			swipeText.setBackgroundColor(Settings2.getSwipeBackgroundColor());
		swipeText.setTextColor(Settings2.getSwipeTextColor());
	}

	/**
	 * Runnable helper for options
	 */
	private void openOptionsDialog() {
		// Posting lets the dialog open after the current page callback has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showOptionsDialog();
			}
		});
	}

	/**
	 * Popup account picker
	 */
	private void chooseAccount() {
		// Switching accounts requires the unlocked app.
		if (!OwaHelper.unlocked) {
			TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, activity, null);
			return;
		}

		final DialogInterface.OnClickListener accountListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int index) {
				// The list skips unconfigured slots, so the tapped position can differ from the
				// account slot; findAccountIndex converts it, and -1 cancels. For example, with
				// slots 0 and 2 configured, the second entry belongs to slot 2.
				index = Settings2.findAccountIndex(index);
				if (index == -1)
					return;

				Settings2.selectedAccount = index;
				updateToolbarIcons();
				Settings2.applyTheme(activity, false);
				login(false);
			}
		};

		List<String> items = new ArrayList<>();
		// Only slots with an account are listed, in slot order.
		for (int i = 0; i < Settings2.urls.length; i++) {
			if (!Settings2.hasAccount(i))
				continue;

			items.add(Settings2.getAccountName(i));
		}

		OwaHelper.showListDialog(getString(R.string.change_account), this, accountListener, null, items, null);
	}

	private void openContacts() {
		switch (contactsMode) {
			case SELECT:
				// In SELECT mode the contact screen opens only after the contact source dialog
				// calls back, with no recipient field to fill.
				OwaHelper.DoneCallback callback = new OwaHelper.DoneCallback() {
					@Override
					public void call() {
						OwaHelper.recipientType = OwaHelper.RecipientField.NONE;
						startActivity(new Intent(context, ContactActivity.class));
					}
				};

				OwaHelper.showContactSourceDialog(this, callback);

				break;
			case COMPOSE:
				OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL;
				startActivity(new Intent(context, ComposeActivity.class));
				break;
		}
	}

	/**
	 * Delete selected messages
	 */
	private void deleteSelected() {
		// doSelectedMessages wraps the raw click on the page's delete link with the current
		// selection, and REFRESH reloads the list afterwards.
		loadPage(LoadStep.REFRESH, jsBridge.doSelectedMessages(jsBridge.idOnClickRaw("lnkHdrdelete")));
	}

	/**
	 * Delete the current message only
	 */
	private void deleteCurrent() {
		// Clearing every selection first makes the delete affect only the current message.
		jsBridge.selectMessages(false); // deselect all
		OwaHelper.currentMessage.selected = true; // select current
		deleteSelected(); // delete selected
	}

	/**
	 * Move to junk folder
	 */
	private void junkSelected() {
		loadPage(LoadStep.REFRESH, jsBridge.doSelectedMessages(jsBridge.idOnClickRaw("lnkHdrjunk")));
	}

	/**
	 * Loads the fallback ad page and requests a Facebook banner
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadAds() {
		// The banner is requested and the fallback web ad stays hidden until the banner listener
		// reports an error.
		facebookBanner.loadAd();
		adWebView.setVisibility(View.GONE);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setBackgroundColor(Color.BLACK);
		String html = "" + "<div style='margin-left:-8px;margin-top:-8px;'>"
				+ "<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script>";
		html = html + "</div>";
		adWebView.loadData(html, "text/html; charset=UTF8", "UTF8");
	}

	/**
	 * Drives the page state machine: every finished load is handled according to the step stored
	 * by the loadPage call that started it.
	 */
	private final WebViewClient pageClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// get page state
			LoadStep step = pendingLoad;
			// The step is read and reset first, so a loadPage inside the switch sets the next
			// step, and branches that only assign pendingLoad wait for the next page in the same
			// step.
			pendingLoad = LoadStep.GET_LIST; // default
			// Remembered for reloadMessages.
			currentUrl = url;
			OwaHelper.logDebug(logTag, "onPageFinished." + step.toString() + ":" + url);

			// cookie-report
			Settings2.cookie = CookieManager.getInstance().getCookie(url);
			// The cookie for the finished URL is kept in Settings2 on every load.
			if (Settings2.cookie != null)
				OwaHelper.logDebug(logTag, "Cookie:" + Settings2.cookie);

			// fall back to the login form once when logon.aspx comes back
			if ((step == LoadStep.LOGIN_SUBMIT) && url.contains("logon.aspx")) {
				// When a login submit lands on logon.aspx, it is treated once as the login form so
				// credentials are submitted again; a second time falls through to the normal
				// LOGIN_SUBMIT handling.
				if (fallbackCount == 0) {
					OwaHelper.logDebug(logTag, "logon.aspx detected, falling back to LOGIN_FORM...");
					step = LoadStep.LOGIN_FORM;
					fallbackCount++;
				}
			}

			// load proper uri
			switch (step) {
				// After the move click, folders are read from the move form's folder list.
				case MOVE:
					loadPage(LoadStep.GET_LIST, jsBridge.getFolders(false, "selfld", "selectMoveFolder()"));
					break;

				case LOGIN_FORM:
					// A fresh form resets the retry counter used by onLoginFailed.
					loginRetries = 0;
					loadPage(LoadStep.LOGIN_SUBMIT, jsBridge.login());
					break;

				case LOGIN_SUBMIT:
					// The branch depends on the server version stored for the selected account;
					// the first two versions keep submitting under LOGIN_SUBMIT, the third checks
					// the login under LOGIN365.
					if (OwaHelper.serverVersions[Settings2.selectedAccount] == OwaHelper.OwaVersion.OFFICE365_SIGNIN) {
						// Office365 - multiple step password check
						loadPage(LoadStep.LOGIN_SUBMIT, jsBridge._owa365StaySignedin());
					} else if (OwaHelper.serverVersions[Settings2.selectedAccount] == OwaHelper.OwaVersion.OFFICE365_NEWLOGIN) {
						loadPage(LoadStep.LOGIN_SUBMIT, jsBridge.login());
					} else if (OwaHelper.serverVersions[Settings2.selectedAccount] == OwaHelper.OwaVersion.OFFICE365)
						loadPage(LoadStep.LOGIN365, jsBridge.checkOffice365Login());
					else {
						// The listed intermediate pages keep LOGIN_SUBMIT so the page they
						// redirect to is examined again; any other URL is taken as the mailbox,
						// becomes the submit URL, enables the toolbar and starts reading the list.
						if (url.contains("Validate.asp")) {
							OwaHelper.logDebug(logTag, "Validate.asp detected, skipping for redirection...");
							pendingLoad = LoadStep.LOGIN_SUBMIT;
						} else if (url.equals("https://login.microsoftonline.com/kmsi")) {
							OwaHelper.logDebug(logTag, "OWA365 extra page received, skipping...");
							pendingLoad = LoadStep.LOGIN_SUBMIT;
						} else if (url.contains("https://login.microsoftonline.com/login.srf")) {
							OwaHelper.logDebug(logTag, "login.srf detected, skipping for redirection...");
							pendingLoad = LoadStep.LOGIN_SUBMIT;
						} else if (url.contains("https://login.microsoftonline.com/common/oauth2/authorize")) {
							OwaHelper.logDebug(logTag, "oauth2/authorize detected, skipping...");
							pendingLoad = LoadStep.LOGIN_SUBMIT;
						} else {
							Settings2.setSubmitUrl(url);
							updateToolbarEnabled(true);
							loadPage(LoadStep.GET_LIST, jsBridge.getMessageList());
						}
					}
					break;

				case LOGIN365_PASSWORD:
					// The password step waits 5 seconds before sign-in, giving the page time to
					// process.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Office365 - multiple step password check
							loadPage(LoadStep.GET_LIST, jsBridge._owa365Signin());
						}
					}, 5000); // give time to process
					break;

				case LOGIN365:
					// Reaching this step means the mailbox is loaded, so its URL becomes the
					// submit URL.
					Settings2.setSubmitUrl(url);
					updateToolbarEnabled(true);
					loadPage(LoadStep.GET_LIST, jsBridge.getMessageList());
					break;

				case REFRESH:
					// Actions loaded with REFRESH end here, which reads the message list of the
					// page they produced.
					loadPage(LoadStep.GET_LIST, jsBridge.getMessageList());
					break;

				case FILL_FOLDERS:
					// Reads the browse folder list of the page after fillFolders ran.
					loadPage(LoadStep.GET_LIST, jsBridge.getFolders(false, "selbrfld", "selectFolder(0)"));
					break;

				case GET_OPTIONS:
					loadPage(LoadStep.GET_LIST, jsBridge.getOptions());
					break;

				case GET_OPTIONS_DONE:
					openOptionsDialog();
					break;

				case GET_CONTACT_FOLDERS:
					// Reads contact folders on the contact-folder page.
					loadPage(LoadStep.GET_LIST, jsBridge.getContactFolders());
					break;

				case GET_CONTACT_FOLDERS_DONE:
					onContactFoldersLoaded();
					break;

				case GET_LIST:
					// GET_LIST is also the default after the reset above, so any page finished
					// without a specific step is checked for sign-out.
					loadPage(LoadStep.GET_LIST, jsBridge.checkSignOut());
					break;
			}

			// hide progress-bar
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			OwaHelper.logDebug(logTag, "onPageStarted." + pendingLoad.toString() + ":" + url);
			// The progress bar shows for every load and is hidden in onPageFinished or on error.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors appear as an in-app toast with the WebView's description.
			OwaHelper.logDebug(logTag, "onReceivedError:" + description);
			OwaHelper.showAlert(activity, OwaHelper.AlertType.MYTOAST, description);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			OwaHelper.logDebug(logTag, "onReceivedHttpAuthRequest.host:" + host + ",realm:" + realm);
			// HTTP authentication uses the stored credentials of the current account; if either is
			// empty the request is cancelled and an error shown.
			if (Settings2.getCurrentAuthUsername().length() == 0) {
				OwaHelper.logDebug(logTag, "onReceivedHttpAuthRequest.No username is given");
				OwaHelper.showAlert(activity, OwaHelper.AlertType.MYTOAST, getString(R.string.auth_error));
				handler.cancel();
			} else if (Settings2.getCurrentAuthPassword().length() == 0) {
				OwaHelper.logDebug(logTag, "onReceivedHttpAuthRequest.No password is given, cancel");
				OwaHelper.showAlert(activity, OwaHelper.AlertType.MYTOAST, getString(R.string.auth_error));
				handler.cancel();
			} else
				handler.proceed(Settings2.getCurrentAuthUsername(), Settings2.getCurrentAuthPassword());
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			// The user decides on every SSL error; the dialog cannot be dismissed, so the handler
			// always gets proceed or cancel.
			OwaHelper.logDebug(logTag, "onReceivedSslError.proceed");
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The choice is also recorded in Settings2.sslProceed.
					Settings2.sslProceed = true;
					handler.proceed();
				}
			};

			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel(); // NEEDS TO BE CANCEL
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
	};

	private final WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Console messages are logged only; returning true marks them handled.
			String message = cm.message();
			if (message == null)
				return true;

			OwaHelper.logDebug(logTag, "onConsoleMessage:" + message);
			if (message.contains("Uncaught")) {
			}

			return true;

		}

		// Page alerts become native dialogs; the JsResult is confirmed when the button is pressed.
		// Returning true tells the WebView the alert is handled here.
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			OwaHelper.logDebug(logTag, "onJsAlert:" + message);

			// dialog
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.app_name));
			builder.setMessage(message);
			builder.setPositiveButton(context.getString(R.string.yes), listener);
			builder.setCancelable(false);
			// No dialog is shown while the activity is finishing.
			if (activity.isFinishing())
				return true;

			builder.create().show();
			progressBar.setVisibility(View.GONE);

			return true;
		}

		// Confirms map yes to result.confirm and no to result.cancel; the dialog cannot be
		// dismissed otherwise.
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			OwaHelper.logDebug(logTag, "onJsConfirm:" + message);

			// dialog
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.app_name));
			builder.setMessage(message);
			builder.setPositiveButton(context.getString(R.string.yes), okListener);
			builder.setNegativeButton(context.getString(R.string.no), cancelListener);
			builder.setCancelable(false);

			if (activity.isFinishing())
				return true;

			builder.create().show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Page progress 0 to 100 feeds the progress bar.
			progressBar.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Null or empty titles leave the activity title unchanged.
			if (title == null)
				return;

			if (title.length() == 0)
				return;

			OwaHelper.logDebug(logTag, "onReceivedTitle:" + title);
			// activity-title is the part before the separator
			int pos = title.indexOf(" - ");
			// Only text before the first " - " is kept: "Inbox - Mail" gives "Inbox". pos must be
			// above 0, so a title starting with " - " is used whole.
			if (pos > 0)
				setTitle(title.substring(0, pos));
			else
				setTitle(title);
		}
	};

	/**
	 * Runs on start-up
	 */
	private void loadPreferences() {
		// Same private preferences file that savePreferences writes.
		SharedPreferences sp = getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE);

		OwaHelper.loadFavFolders(sp);
		Settings2.loadSettings(context, sp);

		SearchHelper.loadSearch(sp);
	}

	private void startLogin() {
		// Checks in order: no network shows an error, an account without a saved password asks for
		// it, no account opens settings (request 1), otherwise login.
		if (!OwaHelper.isNetworkAvailable(this))
			OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.no_connection));
		else if (Settings2.hasCurrentAccount() && (Settings2.passwords[Settings2.selectedAccount].length() == 0))
			promptPassword();
		else if (!Settings2.hasCurrentAccount())
			startActivityForResult(new Intent(context, SettingsActivity.class), 1);
		else
			login(false);
	}

	/**
	 * Mark selected messages as read
	 */
	private void markReadSelected() {
		// Marking works like delete: the page's header link is clicked for the current selection,
		// then the list is reloaded.
		loadPage(LoadStep.REFRESH, jsBridge.doSelectedMessages(jsBridge.idOnClickRaw("lnkHdrmarkread")));
	}

	/**
	 * Mark selected messages as unread
	 */
	private void markUnreadSelected() {
		loadPage(LoadStep.REFRESH, jsBridge.doSelectedMessages(jsBridge.idOnClickRaw("lnkHdrmarkunread")));
	}

	/**
	 * Move selected messages to folder
	 */
	private void moveSelected() {
		// Runs under MOVE so the finished page reads the move folders instead of the list.
		loadPage(LoadStep.MOVE, jsBridge.doSelectedMessages(jsBridge.idOnClickRaw("lnkHdrmove")));
	}

	/**
	 * Shows options dialog
	 */
	private void showOptionsDialog() {
		DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int index) {
				// optionIds and optionLabels are parallel lists, so the dialog index picks the id.
				OwaHelper.setTarget(OwaHelper.OwaAction.OPTIONS, jsBridge.optionIds.get(index));
				startActivity(new Intent(context, WebActivity.class));
			}
		};

		OwaHelper.showListDialog(getString(R.string.menu_options), this, optionListener, null, jsBridge.optionLabels, null);
	}

	/**
	 * Delete current message dialog
	 */
	private void confirmDelete() {
		// Once the user chose the no-templates button, later deletes skip this dialog.
		if (Settings2.noTemplates) {
			deleteCurrent();
			return;
		}

		// dialog
		DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// keep the message
			}
		};

		DialogInterface.OnClickListener noTemplatesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Settings2.noTemplates = true;
				deleteCurrent();
			}
		};

		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCurrent();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(context.getString(R.string.prompt_delete));
		// Keep only closes; the neutral button remembers the choice and deletes; Delete deletes
		// this time only.
		builder.setPositiveButton(context.getString(R.string.keep), keepListener);
		builder.setNeutralButton(context.getString(R.string.notemplates), noTemplatesListener);
		builder.setNegativeButton(context.getString(R.string.delete), deleteListener);
		builder.setCancelable(false);
		// Skipped while finishing, since a dialog cannot be shown then.
		if (activity.isFinishing())
			return;

		AlertDialog dialog = builder.create();
		dialog.show();
		// The message view exists only after show, so its text size is set afterwards.
		TextView messageText = dialog.findViewById(android.R.id.message);
		messageText.setTextSize(14);
	}

	/**
	 * Popup password prompt
	 */
	private void promptPassword() {
		// Asks for a password when the account has none saved.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getText(R.string.prompt_password));
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		input.setHint(R.string.password0);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll.addView(input);
		final float density = getResources().getDisplayMetrics().density;
		Button ok = new Button(this);
		ok.setText(getString(R.string.ok));
		ok.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setTextColor(Color.WHITE);
		ok.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setLayoutParams(params);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entered password is kept in Settings2.enteredPassword rather than saved; an
				// empty entry just closes the dialog.
				Settings2.enteredPassword = input.getText().toString();
				// Login skips the password check, since the stored password is still empty and
				// would prompt again.
				if (Settings2.enteredPassword.length() != 0)
					postLogin(true);

				dialog.hide();
			}
		});

		ll.addView(ok);
		dialog.setContentView(ll);
		if (activity.isFinishing())
			return;

		dialog.show();
	}

	/**
	 * Saves to shared preferences
	 */
	private void savePreferences() {
		// Writes folders, settings and searches into one editor and commits it with apply, which
		// does not block.
		SharedPreferences.Editor e = getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE).edit();
		OwaHelper.saveFavFolders(e);
		Settings2.saveSettings(context, e);
		// The session is saved under the same preferences name.
		Settings2.saveSession(context, "developer2205.outlook");

		SearchHelper.saveSearch(e);
		e.apply();
	}

	/**
	 * Popup search dialog
	 */
	private void openSearch() {
		// Search requires the unlocked app.
		if (!OwaHelper.unlocked) {
			TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, activity, null);
			return;
		}

		SearchHelper.showSearchDialog(this, SearchHelper.SearchType.MESSAGES);
	}

	/**
	 * Runs openContacts on the UI thread after the contact folders have been read.
	 */
	private void onContactFoldersLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				openContacts();
			}
		});
	}

	/**
	 * Shows the native list in place of the WebView and rebuilds it; callable from any thread
	 * because it posts to handler.
	 */
	void refreshMessageList() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setMessageListVisible(true);
				rebuildMessageList();
			}
		});
	}

	private void stopActivity(String method) {
		OwaHelper.logDebug(logTag, "stopActivity:" + method);

		// The boot flag is cleared so a later instance does not finish itself.
		OwaHelper.startedFromBoot = false;
		finish();
	}

	/**
	 * Posts login so it runs after the current dialog click handler returns.
	 */
	private void postLogin(final boolean skipPasswordCheck) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				login(skipPasswordCheck);
			}
		});
	}

	/**
	 * Starts folder picker on UI-thread
	 *
	 * @param favOnly - show favorites folders only?
	 */
	private void showFolderPicker(boolean favOnly) {
		// select view
		OwaHelper.ItemSelectListener listener = new OwaHelper.ItemSelectListener() {
			@Override
			public void onItemSelected(int index) {
				// Picking a folder sets the browse folder list and clicks its go link under
				// REFRESH.
				loadPage(LoadStep.REFRESH, jsBridge.changeFolder("selbrfld", index, "lnkGotoFldr"));
			}
		};
		OwaHelper.showFavFolderPicker(this, listener, null, favOnly);
		// The folder count is copied here as well as in rebuildMessageList.
		storeFolderCount(); // need to store folder count
	}

	private void setNavButtonsVisible(boolean buttonsOn) {
		// Turning on follows the bridge's paging flags; turning off removes the buttons from
		// layout (GONE) while swipeText shows a toast.
		if (buttonsOn) {
			OwaHelper.setButtonVisibleOrInvisible(firstPageButton, jsBridge.hasFirst);
			OwaHelper.setButtonVisibleOrInvisible(prevPageButton, jsBridge.hasPrev);
			OwaHelper.setButtonVisibleOrInvisible(nextPageButton, jsBridge.hasNext);
			OwaHelper.setButtonVisibleOrInvisible(lastPageButton, jsBridge.hasLast);
		} else {
			OwaHelper.setButtonVisibleOrGone(firstPageButton, false);
			OwaHelper.setButtonVisibleOrGone(prevPageButton, false);
			OwaHelper.setButtonVisibleOrGone(nextPageButton, false);
			OwaHelper.setButtonVisibleOrGone(lastPageButton, false);
		}
	}

	/**
	 * Runs the bridge's search script under REFRESH, so the result list is read afterwards.
	 */
	void postSearch(final String searchText) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadPage(LoadStep.REFRESH, jsBridge.search(searchText));
			}
		});
	}

	void onContactFoldersRead() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Loads the mail folder page under GET_CONTACT_FOLDERS_DONE, so openContacts runs
				// once it finishes.
				loadPage(LoadStep.GET_CONTACT_FOLDERS_DONE, Settings2.buildUrl(OwaHelper.OwaAction.MAIL_FOLDER, ""));
			}
		});
	}

	/**
	 * Runs async to reload pages
	 */
	void reloadMessages() {
		// Takes the last finished URL as the submit URL and reads the list from it without a new
		// login.
		handler.post(new Runnable() {
			@Override
			public void run() {
				OwaHelper.logDebug(logTag, "runGetMessageList:" + currentUrl);
				Settings2.setSubmitUrl(currentUrl);

				updateToolbarEnabled(true);
				loadPage(LoadStep.GET_LIST, jsBridge.getMessageList());
			}
		});
	}

	private void chooseGoogleAccount(final boolean activate) {
		// Without GET_ACCOUNTS the permission is requested with code 0 and the method returns; it
		// has to be called again after the grant.
		if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] { android.Manifest.permission.GET_ACCOUNTS }, 0);
			return;
		}

		// Final so the click listener can read the name at the tapped index.
		final List<String> names = new ArrayList<>();

		// dialog
		DialogInterface.OnClickListener accountPicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int index) {
				if (activate)
					showManualUnlock(names.get(index));
			}
		};

		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API LEVEL 8
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccounts();

		// google accounts only
		for (Account account : accounts) {
			// First choice: accounts whose name matches the email pattern and whose type is
			// com.google, compared ignoring case.
			if (emailPattern.matcher(account.name).matches())
				if (account.type.equalsIgnoreCase("com.google"))
					names.add(account.name);
		}

		// all accounts otherwise
		if (names.size() == 0) {
			// If none match, every device account name is offered.
			for (Account account : accounts)
				names.add(account.name);
		}

		// With no device accounts at all, the first configured username is the last resort.
		if ((names.size() == 0) && (Settings2.usernames[0].length() != 0))
			names.add(Settings2.usernames[0]);

		// No candidate shows an error, one is used directly, and several open a picker; nothing is
		// unlocked when activate is false.
		if (names.size() == 0)
			OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.payment_noaccount));
		else if (names.size() == 1) {
			if (activate)
				showManualUnlock(names.get(0));
		} else
			OwaHelper.showListDialog(getString(R.string.payment_account), this, accountPicked, null, names, null);
	}

	/**
	 * skipPasswordCheck bypasses the saved-password and account checks; it is passed after the
	 * password prompt so login goes ahead with the entered password.
	 */
	private void login(boolean skipPasswordCheck) {
		// Nothing starts offline.
		if (!OwaHelper.isNetworkAvailable(this)) {
			OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.no_connection));
			return;
		}

		if (!skipPasswordCheck && Settings2.hasCurrentAccount() && (Settings2.passwords[Settings2.selectedAccount].length() == 0)) {
			promptPassword();
			return;
		} else if (!skipPasswordCheck && !Settings2.hasCurrentAccount()) {
			startActivityForResult(new Intent(context, SettingsActivity.class), 1);
			return;
		}

		// Each login starts clean: cookies cleared, logon.aspx fallback re-armed, contact folders
		// forgotten so they are read again for the new session.
		OwaHelper.clearCookies();
		fallbackCount = 0;

		// clear all
		OwaHelper.contactFolders.clear();
		// The account URL loads under LOGIN_FORM, whose finished page submits the credentials.
		loadPage(LoadStep.LOGIN_FORM, Settings2.getCurrentUrl());
	}

	/**
	 * Popup security PIN/TFA prompt
	 */
	private void showPinDialog(boolean tfa) {
		// Serves both the start-up PIN gate (tfa false) and the two-step code entry (tfa true).
		Dialog dialog = new Dialog(this);
		if (tfa)
			dialog.setTitle(getText(R.string.two_step_received));
		else
			dialog.setTitle(getText(R.string.prompt_pin));

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);

		if (tfa)
			input.setHint(R.string.received_code);
		else
			input.setHint(R.string.pin);

		// Input type comes from OwaHelper so PIN and code fields use the same keyboard.
		input.setInputType(OwaHelper.getDialogInputType());
		ll.addView(input);
		final float density = getResources().getDisplayMetrics().density;
		Button ok = new Button(this);
		ok.setText(getString(R.string.ok));
		ok.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setTextColor(Color.WHITE);
		ok.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setLayoutParams(params);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry is ignored and the dialog stays open.
				final String pin = input.getText().toString();
				if (pin.length() == 0)
					return;

				// A two-step code is submitted under LOGIN365, so the next finished page is taken
				// as the mailbox.
				if (tfa) {
					loadPage(LoadStep.LOGIN365, jsBridge.twoStepLogin(pin));
					dialog.hide();
				} else {
					// A wrong PIN shows an error and keeps the dialog open; the right one starts
					// login.
					if (Settings2.pin.equals(pin)) {
						startLogin();
						dialog.hide();
					} else
						OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.pin_mismatch));
				}
			}
		});

		ll.addView(ok);

		// Cancelling either kind of prompt finishes the activity instead of leaving it without a
		// login.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		dialog.setContentView(ll);
		if (activity.isFinishing())
			return;

		dialog.show();
	}

	void postMoveFolder() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				moveToFolder();
			}
		});
	}

	/**
	 * Posted switch to the WebView, used when the page itself must be shown.
	 */
	void postHideList() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setMessageListVisible(false);
			}
		});
	}

	/**
	 * Switches between the native list and the raw WebView.
	 */
	private void setMessageListVisible(Boolean visible) {
		OwaHelper.logDebug(logTag, "setMessageList:" + visible);

		if (visible) {
			messageScrollView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			// startedFromBoot means activity-initiated, so need to stop
			if (OwaHelper.startedFromBoot)
				stopActivity("startFromBoot.Error");

			// With the WebView shown, toolbar actions are disabled; a boot-started activity
			// finishes instead, since it runs only to fetch the list.
			messageScrollView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			updateToolbarEnabled(false);
		}
	}

	/**
	 * Long-click menu for one message; the message is also stored as OwaHelper.currentMessage for
	 * the actions below.
	 */
	private void showMessageMenu(final ThreadEntry message) {
		OwaHelper.currentMessage = message;
		// dialog
		DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int index) {
				// Menu indexes follow the item order built below: 0 to 3 change selection and
				// redraw, 4 to 7 act on this message alone.
				if (OwaHelper.currentMessage != null) {
					switch (index) {
						case 0: // select
							OwaHelper.currentMessage.selected = true;
							refreshMessageList();
							break;

						case 1:
							jsBridge.selectMessages(true);
							refreshMessageList();
							break;

						case 2:
							jsBridge.selectUnreadMessages();
							refreshMessageList();
							break;

						case 3:
							jsBridge.selectMessages(false);
							refreshMessageList();
							break;

						// Cases 4 to 7 first clear all selections and select this message, so the
						// selected-messages scripts act only on it.
						case 4: // move current
							jsBridge.selectMessages(false); // deselect all
							OwaHelper.currentMessage.selected = true; // select current
							moveSelected(); // move selected
							break;

						case 5: // delete current
							jsBridge.selectMessages(false); // deselect all
							OwaHelper.currentMessage.selected = true; // select current
							deleteSelected(); // delete selected
							break;

						case 6: // junk current
							jsBridge.selectMessages(false); // deselect all
							OwaHelper.currentMessage.selected = true; // select current
							junkSelected(); // junk selected
							break;

						case 7:
							// mark current as read / unread
							jsBridge.selectMessages(false); // deselect all
							OwaHelper.currentMessage.selected = true; // select current
							// A bold (unread) message is marked read, otherwise unread, matching
							// the last label chosen below.
							if (OwaHelper.currentMessage.bold)
								markReadSelected();
							else
								markUnreadSelected();

							break;
					}
				}
			}
		};
		List<String> items = new ArrayList<>();
		items.add(getString(R.string.select_mes));
		items.add(getString(R.string.select_mes_all));
		items.add(getString(R.string.select_mes_unread));
		items.add(getString(R.string.select_mes_none));
		items.add(getString(R.string.move));
		items.add(getString(R.string.delete));
		// The last label reflects the state: a non-bold message offers mark unread, a bold or null
		// one mark read.
		items.add(getString(R.string.junk));

		if ((message != null) && !message.bold)
			items.add(getString(R.string.mark_unread));
		else
			items.add(getString(R.string.mark_read));

		OwaHelper.showListDialog(getString(R.string.message_title), this, menuListener, null, items, null);
	}

	/**
	 * Typing a space and then deleting it sends key events to the focused page field so the page
	 * treats it as edited before the next-button script runs.
	 */
	public void postValidatePassword() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// type and erase a space so the page validates the field
				OwaHelper.logDebug(logTag, "onConsoleMessage:validate password");
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				// The password step stays in LOGIN_SUBMIT.
				loadPage(LoadStep.LOGIN_SUBMIT, jsBridge._owa365Next());
			}
		});
	}

	/**
	 * Posts the folder picker to the UI thread; favOnly limits it to favourite folders.
	 */
	void postFolderPicker(final boolean favOnly) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showFolderPicker(favOnly);
			}
		});
	}

	/**
	 * Manual unlock for the chosen account name; the code field starts with the stored unlock
	 * secret.
	 */
	private void showManualUnlock(final String accountName) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getText(R.string.manual_unlock_title));

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		float density = getResources().getDisplayMetrics().density;

		TextView info = new TextView(this);
		info.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		info.setText(getString(R.string.unlock_note));
		ll.addView(info);

		final TextView account = new TextView(this);
		account.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		account.setText(accountName);
		ll.addView(account);

		final EditText code = new EditText(this);
		code.setHint(R.string.activation_code);
		code.setText(Settings2.unlockSecret);

		ll.addView(code);
		Button ok = new Button(this);
		ok.setText(getString(R.string.ok));
		ok.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setTextColor(Color.WHITE);
		ok.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		ok.setLayoutParams(params);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty code is ignored.
				String unlockCode = code.getText().toString();
				if (unlockCode.length() == 0)
					return;

				// Three accepted codes are computed for the account name: two from
				// Settings2.encrypt and one AES value in hex; if AES throws, only the first two
				// can match.
				String codeLegacy1 = Settings2.encrypt(activity, accountName, true);
				String codeLegacy2 = Settings2.encrypt(activity, accountName, false);
				String codeAes = "";
				try {
					AesCipher aes = new AesCipher();
					codeAes = AesCipher.toHex(aes.encrypt(accountName));
				} catch (Exception ex) {

				}

				// compare
				if (codeLegacy1.equals(unlockCode) || codeLegacy2.equals(unlockCode) || codeAes.equals(unlockCode)) {
					// On a match the ads are hidden and the banner destroyed, then account and
					// secret are stored and saved.
					OwaHelper.unlocked = true;
					adWebView.setVisibility(View.INVISIBLE);

					adViewContainer.setVisibility(View.GONE);
					if (facebookBanner != null)
						facebookBanner.destroy();

					Settings2.unlockAccount = accountName;
					// The AES code is stored when it was the one entered; otherwise the first
					// legacy code is stored.
					if (codeAes.equals(unlockCode))
						Settings2.unlockSecret = unlockCode;
					else
						Settings2.unlockSecret = codeLegacy1;

					savePreferences();
					OwaHelper.showAlert(activity, OwaHelper.AlertType.LONG_INFO, getString(R.string.unlock_ok1) + ": " + Settings2.unlockAccount + getString(R.string.unlock_ok2) + ": " + Settings2.unlockSecret + getString(R.string.unlock_ok3));
					dialog.hide();
				} else {
					OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.manual_unlock_mismatch));
				}
			}
		});

		ll.addView(ok);

		// request code button
		Button requestCode = new Button(activity);
		requestCode.setText(activity.getString(R.string.request_code));
		requestCode.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		requestCode.setTextColor(Color.WHITE);
		requestCode.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
		requestCode.setLayoutParams(p);
		requestCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the request page with the account name URL-encoded as the email parameter,
				// then closes this dialog.
				OwaHelper.openUrl(activity, activity.getString(R.string.url_request_code) + "/?email=" + OwaHelper.encodeUrlComponent(accountName));

				dialog.dismiss();
			}
		});

		ll.addView(requestCode);

		dialog.setContentView(ll);
		if (activity.isFinishing())
			return;

		dialog.show();
	}

	/**
	 * First failure since the last LOGIN_FORM reloads the account URL under LOGIN_SUBMIT; later
	 * failures show the error. With loginRetries 0 a retry runs and the counter becomes 1, so the
	 * next failure is reported.
	 */
	void onLoginFailed(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loginRetries == 0) // retry once before reporting
					loadPage(LoadStep.LOGIN_SUBMIT, Settings2.getCurrentUrl());
				else
					OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, error);

				loginRetries++;
			}
		});
	}

	/**
	 * Posts the two-step code prompt.
	 */
	void postShowPinDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showPinDialog(true);
			}
		});
	}

	/**
	 * Posted form of the folder button: runs fillFolders(0) on the current page.
	 */
	void postFillFolders() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(jsBridge.fillFolders(0));
			}
		});
	}

	/**
	 * pendingLoad must be set before loadUrl because onPageStarted and onPageFinished read it for
	 * this load.
	 */
	private void loadPage(LoadStep step, String url) {
		pendingLoad = step;
		webView.loadUrl(url);
	}

	/**
	 * Same space-and-delete validation for the user name, but the next step is LOGIN365_PASSWORD,
	 * whose finished page triggers the delayed sign-in.
	 */
	public void postValidateUsername() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OwaHelper.logDebug(logTag, "onConsoleMessage:validate username");
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

				loadPage(LoadStep.LOGIN365_PASSWORD, jsBridge._owa365Next());
			}
		});
	}

	/**
	 * Enables or greys out folder, new mail, contacts, calendar and empty, each as icon and
	 * labelled button.
	 */
	private void updateToolbarEnabled(Boolean enabled) {
		// menu-setup
		OwaHelper.setButtonIconEnabled(this, enabled, folderButton, R.drawable.ic_folder, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, enabled, folderButtonText, R.drawable.ic_folder, Settings2.getIconColorText());
		OwaHelper.setButtonIconEnabled(this, enabled, newMailButton, R.drawable.ic_new_mail, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, enabled, newMailLabel, R.drawable.ic_new_mail, Settings2.getIconColorText());
		OwaHelper.setButtonIconEnabled(this, enabled, contactsButton, R.drawable.ic_address_book, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, enabled, contactsLabel, R.drawable.ic_address_book, Settings2.getIconColorText());
		OwaHelper.setButtonIconEnabled(this, enabled, calendarButton, R.drawable.ic_calendar, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, enabled, calendarLabel, R.drawable.ic_calendar, Settings2.getIconColorText());
		OwaHelper.setButtonIconEnabled(this, enabled, emptyButton, R.drawable.ic_trash, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, enabled, emptyLabel, R.drawable.ic_trash, Settings2.getIconColorText());

		// share
		if (enabled && (sharedText != null)) {
			// Enabling marks a reached mailbox, so a pending share opens a new mail here; a
			// missing subject becomes empty.
			if (sharedSubject == null)
				sharedSubject = "";

			OwaHelper.composeFields = new TextFields("", "", "", sharedSubject, sharedText);
			OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL_CONTENT;
			startActivity(new Intent(context, ComposeActivity.class));
			// Cleared so later enables do not open the same share again.
			sharedSubject = null;
			sharedText = null;
		}
	}

	private void updateSortButtons(int messageCount) {
		// Tools and sort make sense only with at least one message in the list.
		boolean hasMessages = messageCount > 0;
		OwaHelper.setButtonIconEnabled(this, hasMessages, toolsButton, R.drawable.ic_tools, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, hasMessages, toolsLabel, R.drawable.ic_tools, Settings2.getIconColorText());
		OwaHelper.setButtonIconEnabled(this, hasMessages, sortByButton, R.drawable.ic_sortby, Settings2.getIconColorText());
		OwaHelper.setTextButtonIcon(this, hasMessages, sortByLabel, R.drawable.ic_sortby, Settings2.getIconColorText());
	}

	/**
	 * Posted to the UI thread. With trashFolder true, mode 0 shows the empty button; otherwise
	 * modes -1 and 0 hide it; any other mode leaves it unchanged.
	 */
	void setEmptyVisibility(final int mode, final Boolean trashFolder) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (trashFolder) {
					// set for trash only
					if (mode == 0) {
						emptyButton.setVisibility(View.VISIBLE);
						emptyLabel.setVisibility(View.VISIBLE);
					}
				} else {
					// always hide
					if (mode == -1) {
						emptyButton.setVisibility(View.GONE);
						emptyLabel.setVisibility(View.GONE);
					} else if (mode == 0) {
						// hide for trash
						emptyButton.setVisibility(View.GONE);
						emptyLabel.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public void postAccountPicker(final boolean activate) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				chooseGoogleAccount(activate);
			}
		});
	}

	/**
	 * Shows the message in the title for 3 seconds, then moves on to the next queued one.
	 */
	private void showToastThenRestore(String message, boolean fromQueue) {
		if (fromQueue) // hide nav buttons only when started from the queue
			setNavButtonsVisible(false);

		swipeText.setText(message);
		toastShowing = true;
		// The follow-up passes false, so nav buttons are hidden only once per queue run and
		// reappear when the queue is empty.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNextToast(false);
			}
		}, 3000); // show for 3 seconds
	}

	/**
	 * Steps handled by onPageFinished; GET_LIST doubles as the default after each finished page.
	 */
	enum LoadStep {
		GET_LIST, LOGIN_FORM, LOGIN_SUBMIT, LOGIN365, LOGIN365_PASSWORD, REFRESH, FILL_FOLDERS, MOVE, GET_OPTIONS, GET_OPTIONS_DONE, GET_CONTACT_FOLDERS, GET_CONTACT_FOLDERS_DONE
	}

	/**
	 * What openContacts does once contact folders are known.
	 */
	enum ContactAction {
		SELECT, COMPOSE
	}

	/**
	 * Adds a message; only when none is showing is the queue started. Three quick calls show the
	 * first at once, the second after 3 s, the third after 6 s, and the alias returns after 9 s.
	 */
	public void queueToast(String message) {
		toastQueue.add(message);
		if (!toastShowing) {
			toastShowing = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNextToast(true);
				}
			});
		}
	}

	private void showNextToast(boolean fromQueue) {
		// An empty queue restores the alias title and nav buttons and ends the run.
		if (toastQueue.size() == 0) {
			swipeText.setText(Settings2.getCurrentAlias());
			setNavButtonsVisible(true);
			toastShowing = false;
		} else {
			// The head is shown before it is removed, so the queue is processed in insertion
			// order.
			showToastThenRestore(toastQueue.get(0), fromQueue);
			toastQueue.remove(0);
		}
	}
}
