/*
 * Shows one mail message from an OWA web session and runs the actions on it. The main WebView
 * holds the mailbox page and runs the bridge's JavaScript. Each load stores a PendingAction, and
 * mainWebClient's onPageFinished consumes it, so moving, replying, forwarding and the
 * save-then-delete-draft sequence are chains of loadUrlWithAction calls, one step per finished
 * page. The message itself is shown in the secondary WebView, or as plain text, after loadWeb2Data
 * runs, and that view's client intercepts its links for redirects, attachments, mail-to, contacts
 * and meeting replies. The package-private methods post to the main-thread handler before touching
 * views, and downloads go to an HTTP client, the system DownloadManager or another app, as
 * Settings2.downloadManager selects.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The Handler field is built during construction on the thread creating the activity, so the
 * Runnables posted to it from the package-private methods run on the UI thread.
 */
public class MessageActivity extends Activity {
  /******************************************************************************
   * Private Constants
   ******************************************************************************/

  // Activity calls and what they return to us
  static private final int ACTIVITY_COMPOSE = 5;
  /**
   * Request codes for startActivityForResult; onActivityResult tells the callers apart by them, so
   * the three values must stay distinct.
   */
  static private final int ACTIVITY_CONTACT = 4;
  static private final int ACTIVITY_FORWARD = 9;


  // Actions to perform when the main page finishes loading
  enum PendingAction {
    /**
     * Each value is read once by mainWebClient.onPageFinished and then cleared. Several are steps
     * of one chain: SAVE_CLOSE leads to SEARCH_DR4FT, then SELECT_ALL, and DELETE_ALL is set later
     * by handleSearchResult.
     */
    NONE, LOAD, REFRESH, MOVE, REPLY, REPLY_ALL, FORWARD, CLOSE, SAVE_CLOSE, SEARCH_DR4FT,
    SELECT_ALL, DELETE_ALL, FORWARD_ATTACHMENT, FORWARD_SENT,
  }


  /******************************************************************************
   * Private Fields
   ******************************************************************************/
  // Logging tag
  private final String logTag = MessageActivity.class.getSimpleName();

  // Private: This activity
  private final MessageActivity activity = this;

  // Private: This activity as a Context
  private final Context context = this;

  // Private: Title text, the page title without its suffix
  private String title = "";

  // Private: A Handler to run operations on the creating thread
  private final Handler handler = new Handler();

  // Private: Web Bridge used to respond to page events
  private final OwaScriptBridge bridge = new OwaScriptBridge(this);

  // Private: Specifies the action, if any, to perform on page load
  private PendingAction pendingAction = PendingAction.NONE;

  // Private: Back key flag, lets the secondary view go back
  private boolean webBackEnabled = true;

  /********************
   * UI Elements
   ********************/
  private WebView adWebView, webView, secondWebView;
  private LinearLayout adContainer;
  /**
   * Created only when OwaHelper.unlocked is false in onCreate and null otherwise, which is why
   * onDestroy checks it before destroying.
   */
  private AdView adView;

  // Toolbar buttons
  private ImageButton backButton, backButton2, moveButton, deleteButton, junkButton,
      downloadButton, plainTextButton, replyButton;
  private Button moveButton2, deleteButton2, junkButton2, downloadButton2, plainTextButton2,
      replyButton2, showContentButton, meetingAcceptButton, meetingDeclineButton;
  private ProgressBar progressBar;
  /**
   * toolbarMeeting is hidden by applyToolbarStyle and shown only by layoutMeetingToolbar, which
   * places it under toolbar or toolbarText depending on orientation.
   */
  private HorizontalScrollView toolbar, toolbarText, toolbarMeeting;
  /**
   * The plain-text alternative to secondWebView; updatePlainTextButton makes exactly one of the
   * two visible according to Settings2.messagePlainText.
   */
  private ScrollView textScroll;
  private RelativeLayout navLayout;
  private TextView bodyText;


  /******************************************************************************
   * Constructors, Interfaces, and Listeners
   ******************************************************************************/

  // Main web handler, runs the pending action when a page has loaded
  private final WebViewClient mainWebClient = new WebViewClient() {
    @Override
    public void onPageFinished(WebView view, String url) {
      // Read and clear the slot before dispatching. The action then runs once, and a
      // loadUrlWithAction call in a branch below can store the next step without it being reset to
      // NONE afterwards.
      PendingAction action = pendingAction;
      pendingAction = PendingAction.NONE;
      OwaHelper.logDebug(logTag, "onPageFinished:" + action.toString() + "." + url);
      switch (action) {
      case NONE:
        break;
      case LOAD:
        // The first page has finished, so run the bridge's message script in the main page.
        webView.loadUrl(bridge.getMessage());
        break;
      case REFRESH:
        // Once cleared, webBackEnabled is set true again only in onCreate, so after any refresh
        // the back key finishes the activity instead of stepping back in the secondary view.
        // Blanking that view drops the old message before the new one is extracted.
        webBackEnabled = false;
        secondWebView.loadUrl("about:blank");
        webView.loadUrl(bridge.getMessage());
        break;
      case MOVE:
        // The move page is open. Run the folder script with NONE so that no further step follows
        // this load; the picker dialog comes through requestFolderPicker.
        loadUrlWithAction(PendingAction.NONE,bridge.getFolders(false, "selfld", "selectMesMoveFolder()"));
        break;
      case REPLY:
        // The second argument 0, 1 and 2 selects reply, reply all and forward, the same order used
        // by the reply dialog items and by startComposeMode's modes.
        webView.loadUrl(bridge.getReplyMail(false, 0));
        break;
      case REPLY_ALL:
        webView.loadUrl(bridge.getReplyMail(false, 1));
        break;
      case FORWARD:
        webView.loadUrl(bridge.getReplyMail(false, 2));
        break;
      case FORWARD_ATTACHMENT:
        // The forward form opened after compose returned RESULT_FIRST_USER; send it, and finish
        // the activity when that page loads (FORWARD_SENT).
        loadUrlWithAction(PendingAction.FORWARD_SENT, bridge.cmdNewMail(context, "lnkHdrsend"));
        break;
      case SAVE_CLOSE:
        // The draft has been saved. Wait 2000 ms before closing the form, then search for the
        // DR4FT marker so that the matches can be selected and deleted.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            loadUrlWithAction(PendingAction.SEARCH_DR4FT, bridge.lnkClose());
          }
        }, 2000L);
        break;
      case SEARCH_DR4FT:
        loadUrlWithAction(PendingAction.SELECT_ALL, bridge.search("DR4FT "));
        break;
      case SELECT_ALL:
        // No next action is stored here; the chain goes on only if handleSearchResult is called
        // with the selection result.
        webView.loadUrl(bridge.selectAllSearched());
        break;
      case DELETE_ALL:
        finishWithReason("DELETE_ALL");
        break;
      case CLOSE:
        finishWithReason("CLOSE");
        break;
      case FORWARD_SENT:
        finishWithReason("FORWARD_SENT");
        break;
      }
      // Hidden after every finished page, whatever the action was; onPageStarted shows it again
      // for the next load.
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      OwaHelper.logDebug(logTag, "onPageStarted." + pendingAction.toString() + ":" + url);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      OwaHelper.logDebug(logTag, "onReceivedError:" + description);
      // Shows the WebView's error description as a toast. pendingAction is not cleared here.
      OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, description);
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
        SslError error) {
      OwaHelper.logDebug(logTag, "onReceivedSslError.proceed");
      DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          handler.proceed();
        }
      };
      DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          handler.cancel();
        }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(context.getString(R.string.app_name));
      builder.setMessage(context.getString(R.string.ssl_error));
      builder.setPositiveButton(context.getString(R.string.yes), yesButtonListener);
      builder.setNegativeButton(context.getString(R.string.no), noButtonListener);
      builder.setCancelable(false);
      AlertDialog alert = builder.create();

      if (Settings2.sslProceed) {
        handler.proceed();
      } else {
        alert.show();
      }
    }
  };

  // Logs console messages, shows alerts, tracks progress and the title
  private final WebChromeClient chromeClient = new WebChromeClient() {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      // Every path returns true, which marks the message as handled, so the debug log here is its
      // only record.
      String message = consoleMessage.message();
      if (message == null) {
        return true;
      }
      OwaHelper.logDebug(logTag, "onConsoleMessage:" + message);
      if (message.contains("Uncaught")) {
      }
      return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // The page's alert text is shown as a toast instead of the WebView's own dialog; returning
      // true tells the WebView that this handler dealt with it.
      OwaHelper.logDebug(logTag, "onJsAlert:" + message);
      OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, message);
      progressBar.setVisibility(View.GONE);
      return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
      progressBar.setProgress(progress);
    }

    @Override
    public void onReceivedTitle(WebView view, String newTitle) {
      if (newTitle == null) {
        return;
      }
      if (newTitle.length() == 0) {
        return;
      }
      OwaHelper.logDebug(logTag, "onReceivedTitle:" + newTitle);
      title = newTitle;
      // Keeps only the text before the first " - ", so "Inbox - Mail" becomes "Inbox". The test
      // dash > 0 leaves a title that starts with " - " whole. The result also names saved files in
      // onOptionsItemSelected.
      int dash = newTitle.indexOf(" - ");
      if (dash > 0) {
        title = newTitle.substring(0, dash);
      }
      activity.setTitle(title);
    }
  };

  // Secondary web handler, shows the message and handles the links inside it
  private final WebViewClient secondWebClient = new WebViewClient() {
    // Returns the URL-decoded value after param, up to the next '&', or "" when it can't be read.
    // Example: "x?URL=abc%20d&y=1" with "?URL=" gives the decoded "abc%20d". With "x?URL=" the
    // split drops the trailing empty part, index 1 throws, and the catch leaves "".
    String extractParam(String url, String param) {
      String workingCopy, result = "";
      if (url.contains(param)) {
        try {
          workingCopy = url.split(Pattern.quote(param))[1];
          // Split at &
          workingCopy = workingCopy.split("&")[0];
          // decodeUrl
          result = OwaHelper.decodeUrlComponent(workingCopy);
        } catch (Exception e) {
          // No value found, leave result at ""
        }
      }
      return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (url.equals("about:blank")) {
        OwaHelper.logDebug(logTag, "onPageFinished2:about:blank");
      } else {
        OwaHelper.logDebug(logTag, "onPageFinished2:" + url.length());
      }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
        SslError error) {
      OwaHelper.logDebug(logTag, "onReceivedSslError2.proceed");
      DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          handler.proceed();
        }
      };
      DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          handler.cancel();
        }
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(context.getString(R.string.app_name));
      builder.setMessage(context.getString(R.string.ssl_error));
      builder.setPositiveButton(context.getString(R.string.yes), yesButtonListener);
      builder.setNegativeButton(context.getString(R.string.no), noButtonListener);
      builder.setCancelable(false);
      AlertDialog alert = builder.create();

      if (Settings2.sslProceed) {
        handler.proceed();
      } else {
        alert.show();
      }
    }

    // The checks run in order and the first match wins, so a redirect URL that also contains
    // "attachment" takes the redirect branch. Only URLs matching none of the checks return false,
    // which lets the secondary view load them itself.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      String workingCopy = "";
      OwaHelper.logDebug(logTag, "shouldOverrideUrlLoading2:" + url);
      // Test for redirect
      if (url.contains("redir")) {
        // Decode embedded url back into full url
        workingCopy = extractParam(url, "?URL=");
        // The embedded target may follow '?' or '&'; the '&' form is tried only when "?URL="
        // yields nothing.
        if (workingCopy.length() == 0) {
          workingCopy = extractParam(url, "&URL=");
        }
        // Open embedded url in target application
        if (workingCopy.length() > 0) {
          // if the url is an embedded mailto:
          if (workingCopy.contains("mailto:")) {
            // Example: "mailto:name?subject=Hi" splits into "" and "name?subject=Hi", and the
            // second part goes to composeMailTo. With nothing after "mailto:" the array has one
            // element and the target falls through to the view intent below.
            String addressOnly[] = workingCopy.split("mailto:");
            // do the mail to
            if (addressOnly.length > 1) {
              composeMailTo(addressOnly[1]);
              return true;
            }
          }
          // else...
          Intent target = new Intent(Intent.ACTION_VIEW);
          // Opens the target in whichever app handles ACTION_VIEW. If no app does, startActivity
          // throws, and the redirect URL itself is loaded in the secondary view below.
          target.setData(Uri.parse(workingCopy));
          try {
            // Open embedded intent in original app
            startActivity(target);
            return true;
          } catch (Exception e) {
            // No app for the embedded url, fall through
          }
        }
        // Otherwise load the redirect in the secondary view
        setButtonsEnabled(false);
        // The buttons stay disabled while a redirect page replaces the message; only
        // setButtonsEnabled(true), in onCreate or plain_text, enables them again. A URL without
        // "http" is treated as relative and prefixed with Settings2.submitUrl.
        if (url.contains("http")) {
          secondWebView.loadUrl(url);
        } else {
          secondWebView.loadUrl(Settings2.submitUrl + url);
        }
        return true;
      }


      // An attachment link, loaded in the secondary view to start the download
      if (url.contains("attachment")) {
        // Loading the link in the secondary view lets a download response reach the
        // DownloadListener set in onCreate. Before Gingerbread an error is shown instead and
        // nothing is loaded.
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
          if (url.contains("http")) {
            secondWebView.loadUrl(url);
          } else {
            secondWebView.loadUrl(Settings2.submitUrl + url);
          }
        } else {
          OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR,
              getString(R.string.no_download));
        }
        return true;
      }

      // An embedded javascript link of the header, run it in the main view; the body's own
      // links run nothing there
      if (url.contains("embed:")) {
        // Example: "embed: doIt()" splits at ':' into "embed" and " doIt()", and then at ' ' into
        // "" and "doIt()". The script runs in the main view only if the message header contains
        // the exact text "embed: doIt()" in quotes. split(":") cuts at every colon, so only the
        // text up to a script's first colon is kept.
        String javascript[] = url.split(":");
        if (javascript.length > 1) {
          javascript = javascript[1].split(" ");
          if (javascript.length > 1 && bridge.messageHeader.contains("\"embed: " + javascript[1] + "\"")) {
            loadUrlWithAction(PendingAction.LOAD, "javascript:" + javascript[1]);
          }
        }
        return true;
      }

      // Match any A-E-A-I type link, if to="" has mailto:, extract it, parse off subject and body
      if (url.contains("?ae")) {
        // Reads to= first; email= replaces it when present, and if email= can't be parsed the to=
        // value is kept. A leading "mailto:" is then stripped, so "mailto:name" becomes "name".
        String address = "";
        if (url.contains("to=")) {
          address = extractParam(url, "to=");
        }
        if (url.contains("email=")) {
          try {
            address = OwaHelper.decodeUrlComponent(url.split("email=")[1].split("&")[0]);
          } catch (Exception e) {
            // Keep the address found so far
          }
        }
        if (address.length() > 0) {
          if (address.contains("mailto:")) {
            String addressOnly[] = address.split("mailto:");
            if (addressOnly.length > 1) {
              address = addressOnly[1];
            }
          }
          // We now have a single address, send it off
          composeMailTo(address);
          return true;
        }
        // Return true so we don't run down the list
        OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.not_implemented));
        // Returns true even when no address was found, so the secondary view does not load this
        // link.
        return true;
      }

      // Another Embedded link
      if (url.contains("showimages:")) {
        // Does the same as show_content but leaves the show-content button visible.
        loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("aIbBlk"));
        return true;
      }

      // Show contact form
      if (url.contains("contact:")) {
        // Example: "contact:abc" gives "abc" as the target for WebActivity. The result comes back
        // to onActivityResult under ACTIVITY_CONTACT.
        String tempContact[] = url.split(":");
        if (tempContact.length > 1) {
          OwaHelper.setTarget(OwaHelper.OwaAction.CONTACT, tempContact[1]);
          startActivityForResult(new Intent(context,WebActivity.class),ACTIVITY_CONTACT);
        }
        return true;
      }

      // Handle the Meeting Accept, Tentative, Decline, Remove Buttons
      if (url.startsWith("accept:")) {
        // These use startsWith, unlike the contains tests above, so the word must begin the URL.
        // Each one clicks the page's toolbar command and finishes the activity once that page
        // loads (CLOSE).
        loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('accept');");
        return true;
      }
      if (url.startsWith("tentative:")) {
        loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('tentative');");
        return true;
      }
      if (url.startsWith("decline:")) {
        loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('decline');");
        return true;
      }
      if (url.startsWith("remove:")) {
        loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('remove');");
        return true;
      }

      // Unmatched links load in the secondary view as usual.
      return false;
    }
  };

  public void back(View view) {
    finishWithReason("back");
  }

  public void delete(View view) {
    // REFRESH blanks the secondary view and runs the message script again once the page has
    // reloaded after the click.
    loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrdelete"));
  }

  // Pick an attachment and load it in the secondary view to download it
  public void download(View view) {
    DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // attachmentName and attachmentHref are read as parallel lists, so the index of the name
        // picked in the dialog selects the href at the same position.
        String selectedDownload = bridge.attachmentHref.get(which);
        if (selectedDownload.contains("http")) {
          secondWebView.loadUrl(selectedDownload);
        } else {
          secondWebView.loadUrl(Settings2.submitUrl + selectedDownload);
        }
      }
    };

    OwaHelper.showListDialog(getString(R.string.download_attachment), this,
        downloadListener, null, bridge.attachmentName, null);
  }

  public void junk(View view) {
    loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrjunk"));
  }

  public void meeting_accept(View view) {
    // Meeting replies require OwaHelper.unlocked; otherwise the unlock dialog is shown and nothing
    // is sent.
    if (!OwaHelper.unlocked) {
      TrialManager.showUnlockDialog(getString(R.string.not_unlocked), this, null, null);
    } else {
      loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('accept');");
    }
  }

  public void meeting_decline(View view) {
    if (!OwaHelper.unlocked) {
      TrialManager.showUnlockDialog(getString(R.string.not_unlocked), this, null, null);
    } else {
      loadUrlWithAction(PendingAction.CLOSE, "javascript:onClkTb('decline');");
    }
  }

  public void move(View view) {
    loadUrlWithAction(PendingAction.MOVE, bridge.idOnClick("lnkHdrmove"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the three request codes are handled; any other code, and any result not listed below,
    // is only logged.
    OwaHelper.logDebug(logTag, "onActivityResult.requestCode:" + Integer.toString(requestCode) +
        ",resultCode:" + Integer.toString(resultCode));

    // Contact form
    if (requestCode == ACTIVITY_CONTACT) {
      if (resultCode == RESULT_OK) {
        // The title left in OwaHelper.pageTitle after the contact form becomes the first field of
        // a new mail, the address field as in composeMailTo; the other fields start empty.
        OwaHelper.composeFields = new TextFields(OwaHelper.pageTitle, "", "", "", "");
        OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL_CONTENT;
        startActivity(new Intent(context, ComposeActivity.class));
      }
    }

    // Handle the exit status from composing a reply
    if (requestCode == ACTIVITY_COMPOSE) {
      switch (resultCode) {
      // Passes RESULT_FIRST_USER on to this activity's caller, then closes the mail form; the
      // activity finishes once that page loads.
      case RESULT_FIRST_USER:
        setResult(RESULT_FIRST_USER);
        loadUrlWithAction(PendingAction.CLOSE, bridge.lnkClose());
        break;
      case RESULT_CANCELED:
        // A cancelled compose starts the draft clean-up chain: save (SAVE_CLOSE), close and search
        // for DR4FT, select all, then delete if handleSearchResult finds matches. The message view
        // is hidden in the meantime.
        secondWebView.setVisibility(View.GONE);
        loadUrlWithAction(PendingAction.SAVE_CLOSE, bridge.lnkSave());
        break;
      }
    }

    // Forward from attachment is completed, so handle our return from that compose pending result
    if (requestCode == ACTIVITY_FORWARD) {
      if (resultCode == RESULT_FIRST_USER) {
        // Compose for forward-with-attachment returned RESULT_FIRST_USER; open the page's forward
        // form, and onPageFinished then sends it.
        loadUrlWithAction(PendingAction.FORWARD_ATTACHMENT, "javascript:onClkTb('forward');");
      }
    }
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // applyToolbarStyle hides toolbarMeeting, so the meeting row must be laid out again after it.
    // The banner is reloaded only while locked, because adView exists only in that case.
    super.onConfigurationChanged(newConfig);
    if (!OwaHelper.unlocked) {
      loadBannerAd();
    }
    applyToolbarStyle();
    if (bridge.hasMeetingButtons) {
      layoutMeetingToolbar();
    }
  }


  @Override
  @SuppressLint({"SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface"})
  protected void onCreate(Bundle savedInstanceState) {
    // The WebView clients are attached before the first loadUrlWithAction at the end, so the LOAD
    // action is seen by onPageFinished.
    super.onCreate(savedInstanceState);
    OwaHelper.logDebug(logTag, "onCreate");

    // Apply and build layout
    Settings2.applyTheme(this, true);
    setContentView(R.layout.activity_message);

    adWebView = findViewById(R.id.adWeb);
    adContainer = findViewById(R.id.adViewFB);
    progressBar = findViewById(R.id.webprogress);
    webView = findViewById(R.id.web);
    secondWebView = findViewById(R.id.web2);
    backButton = findViewById(R.id.back);
    backButton2 = findViewById(R.id.back2);
    moveButton = findViewById(R.id.move);
    deleteButton = findViewById(R.id.delete);
    junkButton = findViewById(R.id.junk);
    downloadButton = findViewById(R.id.download);
    plainTextButton = findViewById(R.id.plain_text);
    replyButton = findViewById(R.id.reply);
    moveButton2 = findViewById(R.id.move2);
    deleteButton2 = findViewById(R.id.delete2);
    junkButton2 = findViewById(R.id.junk2);
    downloadButton2 = findViewById(R.id.download2);
    plainTextButton2 = findViewById(R.id.plain_text2);
    replyButton2 = findViewById(R.id.reply2);
    meetingAcceptButton = findViewById(R.id.meeting_accept);
    meetingDeclineButton = findViewById(R.id.meeting_decline);
    TextView swipeTextView = findViewById(R.id.swipe);
    bodyText = findViewById(R.id.text);
    textScroll = findViewById(R.id.text_scroll);
    navLayout = findViewById(R.id.navlayout);
    toolbar = findViewById(R.id.toolbar);
    toolbarText = findViewById(R.id.toolbarText);
    toolbarMeeting = findViewById(R.id.toolbarMeeting);

    showContentButton = findViewById(R.id.show_content);

    // Configure main view and its web handler
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setUserAgentString(Settings2.userAgent);
    // The bridge is exposed to the main page's JavaScript as "android"; the secondary view gets no
    // bridge.
    webView.addJavascriptInterface(bridge, "android");

    // Configure secondary view
    secondWebView.getSettings().setJavaScriptEnabled(true);
    secondWebView.getSettings().setBuiltInZoomControls(true);
    // setAcceptThirdPartyCookies exists only from Lollipop on, so older devices skip it.
    if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
      CookieManager.getInstance().setAcceptThirdPartyCookies(secondWebView, true);
    }

    // Link web handlers
    webView.setWebViewClient(mainWebClient);
    webView.setWebChromeClient(chromeClient);
    secondWebView.setWebViewClient(secondWebClient);
    // Download handler for secondary view
    secondWebView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimetype, long contentLength) {
        // Every download started in the secondary view goes through handleDownload and opens the
        // downloads view after it finishes.
        handleDownload(url, contentDisposition, true);
      }
    });

    // Setup swipe handler
    swipeTextView.setOnTouchListener(new SwipeTouchListener(this, new ViewEventListener() {
      @Override
      public void onQuaternaryClick(View v) {
      }
      @Override
      public void onPrimaryClick(View v) {
      }
      @Override
      public void onSecondaryClick(View v) {
        // A swipe reported as the secondary click shows the next message, and the tertiary click
        // the previous one; primary and quaternary do nothing.
        activity.page_next(null);
      }
      @Override
      public void onTertiaryClick(View v) {
        activity.page_prev(null);
      }
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    }, 0.5F) {});

    if (!OwaHelper.unlocked) {
      // The ad is set up only when the app is locked; an unlocked app hides the ad web view and
      // leaves adView null.
      adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.FULL_WIDTH_90);
      adContainer.addView(adView);

    // Set a listener to display web view when app was unable to retrieve the facebook ad
      adView.setAdListener(new AdListener() {
          @Override
          public void onAdClicked(Ad ad) {
              OwaHelper.logDebug(logTag, "Facebook Ad Clicked");
          }

          @Override
          public void onError(Ad ad, AdError error) {
              OwaHelper.logDebug(logTag, "Facebook Ad Error: " + error.getErrorMessage());
              // If the ad fails, the fallback web ad, hidden by loadBannerAd, is shown; once an ad
              // loads it is hidden again.
              adWebView.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAdLoaded(Ad ad) {
              OwaHelper.logDebug(logTag, "Facebook Ad Loaded");
              adWebView.setVisibility(View.GONE);
          }

          @Override
          public void onLoggingImpression(Ad ad) {
              OwaHelper.logDebug(logTag, "Facebook Ad LoggingImpression");
          }
      });

      loadBannerAd();
    } else {
        adWebView.setVisibility(View.INVISIBLE);
    }

    // Styles the icons before setButtonsEnabled recolours them for their enabled state.
    applyToolbarStyle();

    // Set button states, build and show second view
    setButtonsEnabled(true);
    updatePlainTextButton();
    webBackEnabled = true;
    // The first load uses LOAD, so the bridge's message script runs once the page finishes.
    // RESULT_OK is the default result, which a compose result may replace with RESULT_FIRST_USER.
    loadUrlWithAction(PendingAction.LOAD, OwaHelper.messageUrl);
    setResult(RESULT_OK);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.message, menu);
    return true;
  }


  @Override
  public void onDestroy() {
    OwaHelper.logDebug(logTag, "onDestroy");
    // adView is null when the app was unlocked at creation.
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only key-down events are handled; everything else goes to the default handling.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Steps back in the secondary view while it has history and no refresh has happened;
        // otherwise back finishes the activity.
        if (webBackEnabled && secondWebView.canGoBack()) {
          secondWebView.goBack();
          return true;
        }
        finishWithReason("onKeyDown");
        return true;
      case KeyEvent.KEYCODE_VOLUME_UP:
        // With volume handling on, volume up shows the previous message and volume down the next,
        // as the swipes do; otherwise the keys keep their normal volume role.
        if (Settings2.volumeButtonHandling) {
          loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrprevious"));
          return true;
        }
        return super.onKeyDown(keyCode, event);
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (Settings2.volumeButtonHandling) {
          loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrnext"));
          return true;
        }
        return super.onKeyDown(keyCode, event);
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // title starts as "" and onReceivedTitle never sets it to null.
    if (title == null) {
      return false;
    }
    switch (item.getItemId()) {
    // App Bar
    case android.R.id.home:
      finishWithReason("actionBarBack");
      break;
    // Overflow Menu
    case R.id.download_images:
      // Example: with title "Report" and three images, attachment URLs are named "Report1.jpg" to
      // "Report3.jpg", and other URLs keep their last path segment. Only the last download opens
      // the downloads view, so it opens once.
      int imgCount = 1;
      for (String url : bridge.embeddedImgList) {
        String filename = title + Integer.toString(imgCount) + ".jpg";
        if (!url.contains("attachment")) {
          filename = Uri.parse(url).getLastPathSegment();
        }
        handleDownload(url, "filename=\"" + filename + "\"", (imgCount == bridge.embeddedImgList.size()));
        imgCount++;
      }
      break;
    case R.id.message_save:
      // Saves the raw message HTML under the page title with ".html" appended.
      OwaHelper.saveTextFile(this, title + ".html", bridge.messageBody, true);
      break;
    case R.id.switch_external:
      OwaHelper.openUrl(activity, OwaHelper.messageUrl);
      break;
    }
// Returns true for every item id, handled or not.
return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    OwaHelper.logDebug(logTag, "onStart");
  }


  @Override
  protected void onStop() {
    super.onStop();
    OwaHelper.logDebug(logTag, "onStop");
  }

  // Next and Previous
  public void page_next(View view) {
    loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrnext"));
  }

  public void page_prev(View view) {
    loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("lnkHdrprevious"));
  }

  public void plain_text(View view) {
    // The setting is static, so the toggle carries over to later messages. setButtonsEnabled runs
    // again to swap the txt/html icon.
    Settings2.messagePlainText = !Settings2.messagePlainText;
    setButtonsEnabled(true);
    updatePlainTextButton();
  }

  // Reply dialog
  public void reply(View view) {
    DialogInterface.OnClickListener replyListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int item) {
        // Positions 0 to 3 follow the order in which buttonList is built below; reordering either
        // one changes what each item does.
        switch (item) {
        case 0:
          if (!OwaHelper.unlocked) {
            TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, null, null);
          } else {
            loadUrlWithAction(PendingAction.REPLY, "javascript:onClkTb('reply');");
          }
          break;
        case 1:
          if (!OwaHelper.unlocked) {
            TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, null, null);
          } else {
            loadUrlWithAction(PendingAction.REPLY_ALL, "javascript:onClkTb('replyall');");
          }
          break;
        case 2:
          if (!OwaHelper.unlocked) {
            TrialManager.showUnlockDialog(getString(R.string.not_unlocked), activity, null, null);
          } else {
            loadUrlWithAction(PendingAction.FORWARD, "javascript:onClkTb('forward');");
          }
          break;
        case 3:
          // The unlock check for this item is done inside composeForwardAttachment.
          composeForwardAttachment();
          break;
        }
      }
    };

    List<String> buttonList = new ArrayList<String>();
    buttonList.add(getString(R.string.reply));
    buttonList.add(getString(R.string.reply_all));
    buttonList.add(getString(R.string.forward));
    buttonList.add(getString(R.string.forward_attachment));
    OwaHelper.showListDialog(getString(R.string.reply_title), this, replyListener, null,
        buttonList, null);
  }

  // Show blocked content, hiding the button
  public void show_content(View view) {
    // Hidden at once; the page reload may show it again through setShowContentVisible.
    showContentButton.setVisibility(View.INVISIBLE);
    loadUrlWithAction(PendingAction.REFRESH, bridge.idOnClick("aIbBlk"));
  }


  /******************************************************************************
   * Private Methods
   ******************************************************************************/
  private void finishWithReason(String reason) {
    // The single exit point of the activity; the reason is only logged.
    OwaHelper.logDebug(logTag, "stopActivity:" + reason);

    finish();
  }

  private void composeForwardAttachment() {
    if (!OwaHelper.unlocked) {
      TrialManager.showUnlockDialog(getString(R.string.not_unlocked), this, null, null);
    } else {
      // Starts compose with empty reply fields in FORWARD_ATTACHMENT mode. Its RESULT_FIRST_USER
      // comes back as ACTIVITY_FORWARD and opens the page's forward form.
      OwaHelper.replyFields = new TextFields("", "", "", "", "");
      OwaHelper.mailAction = OwaHelper.ComposeMode.FORWARD_ATTACHMENT;
      startActivityForResult(new Intent(context, ComposeActivity.class), ACTIVITY_FORWARD);
    }
  }

  // Load Facebook ad and the fallback web ad
  @SuppressLint("SetJavaScriptEnabled")
  private void loadBannerAd() {
      // Requires a non-null adView, so it is called only while OwaHelper.unlocked is false. The
      // fallback web ad is prepared but stays hidden until the ad listener's onError shows it.
      adView.loadAd();
      adWebView.setVisibility(View.GONE);
      adWebView.getSettings().setJavaScriptEnabled(true);
      adWebView.setBackgroundColor(Color.WHITE);

      // Fixed html tag to fix the ad size in the WebView
      String spaceFix = "<div style='margin-left:-8px;margin-top:-8px;'>";

      // Leadbolt Adslot tag
      StringBuilder appAd = new StringBuilder("");
      appAd.append("<script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script>");
      String closeTag = "</div>";

      // Compile the html content
      String allData = appAd.toString();
      // The negative margins cancel the default 8px body margin of the WebView page, so the ad
      // sits flush with the view's edges.
      allData = spaceFix + allData + closeTag;
      adWebView.loadData(allData, "text/html; charset=UTF8", "UTF8");
  }

  private void showFolderPicker() {
    // A picked folder id moves the message and refreshes; cancelling closes the move form with no
    // follow-up step.
    OwaHelper.ItemSelectListener moveListener = new OwaHelper.ItemSelectListener() {
      @Override
      public void onItemSelected(int selectedID) {
        loadUrlWithAction(PendingAction.REFRESH, bridge.changeFolder("selfld", selectedID, "btnmv"));
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        loadUrlWithAction(PendingAction.NONE, bridge.lnkClose());
      }
    };

    OwaHelper.showFavFolderPicker(this, moveListener, cancelListener, false);
  }

  private void updatePlainTextButton() {
    // The button label switches between the two text resources, and only one of the web view and
    // the text scroll is visible at a time.
    if (!Settings2.messagePlainText) {
      plainTextButton2.setText(R.string.plain_text);
      secondWebView.setVisibility(View.VISIBLE);
      textScroll.setVisibility(View.GONE);
    } else {
      plainTextButton2.setText(R.string.plain_text2);
      secondWebView.setVisibility(View.GONE);
      textScroll.setVisibility(View.VISIBLE);
    }
  }

  private void applyToolbarStyle() {
    // This also hides toolbarMeeting every time, so any caller that needs the meeting row must
    // call layoutMeetingToolbar afterwards.
    Settings2.updateTabLayout(toolbar, toolbarText, navLayout, getResources().getConfiguration().orientation);
    toolbar.setBackgroundColor(Settings2.getIconColor());
    toolbarText.setBackgroundColor(Settings2.getIconColor());
    toolbarMeeting.setBackgroundColor(Settings2.getIconColor());
    toolbarMeeting.setVisibility(View.GONE);
    float lDensity = this.getResources().getDisplayMetrics().density;
    Settings2.setupIconButton(this, backButton, R.drawable.ic_back, lDensity);
    Settings2.setupIconButton(this, moveButton, R.drawable.ic_move, lDensity);
    Settings2.setupIconButton(this, deleteButton, R.drawable.ic_delete, lDensity);
    Settings2.setupIconButton(this, plainTextButton, R.drawable.ic_file_extension_txt, lDensity);
    Settings2.setupIconButton(this, replyButton, R.drawable.ic_reply, lDensity);
    Settings2.setupIconButton(this, junkButton, R.drawable.ic_junk, lDensity);
    Settings2.setupIconButton(this, downloadButton, R.drawable.ic_download, lDensity);

    Settings2.setupIconButton(this, backButton2, R.drawable.ic_back, lDensity);
    Settings2.setupButton(this, moveButton2, R.drawable.ic_move, lDensity);
    Settings2.setupButton(this, deleteButton2, R.drawable.ic_delete, lDensity);
    Settings2.setupButton(this, plainTextButton2,R.drawable.ic_file_extension_txt,  lDensity);
    Settings2.setupButton(this, replyButton2, R.drawable.ic_reply, lDensity);
    Settings2.setupButton(this, junkButton2, R.drawable.ic_junk, lDensity);
    Settings2.setupButton(this, downloadButton2, R.drawable.ic_download, lDensity);
    Settings2.setupButton(this, meetingAcceptButton, R.drawable.ic_sel_ok, lDensity);
    Settings2.setupButton(this, meetingDeclineButton, R.drawable.ic_delete, lDensity);
  }

  private void layoutMeetingToolbar() {
    // The meeting row sits under toolbar in portrait and under toolbarText in landscape, and the
    // content area below the meeting row.
    RelativeLayout.LayoutParams meetingToolbarLayout =
    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
    RelativeLayout.LayoutParams.WRAP_CONTENT);
    int orientation =getResources().getConfiguration().orientation;
    // Any other orientation value adds no rule, and the row sits at the top of the parent.
    switch (orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
      {
        meetingToolbarLayout.addRule(RelativeLayout.BELOW,toolbar.getId());
        break;
      }
      case Configuration.ORIENTATION_LANDSCAPE:
      {
        meetingToolbarLayout.addRule(RelativeLayout.BELOW,toolbarText.getId());
        break;
      }
    }
    toolbarMeeting.setVisibility(View.VISIBLE);
    toolbarMeeting.setLayoutParams(meetingToolbarLayout);
    RelativeLayout.LayoutParams contentLayoutParams =
    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
    RelativeLayout.LayoutParams.WRAP_CONTENT);
    // navLayout is moved under the meeting row so the row doesn't cover the content;
    // postLayoutMeeting restores the normal layout when there are no meeting buttons.
    contentLayoutParams.addRule(RelativeLayout.BELOW, toolbarMeeting.getId());
    navLayout.setLayoutParams(contentLayoutParams);
  }

  /******************************************************************************
   * Web Bridge Interface Implementation
   ******************************************************************************/

  // Load up completed initial document, next step - load html text into webview
  void loadWeb2Data() {
    // Posted to the handler so that it can be called from a thread other than the UI thread.
    handler.post(new Runnable() {
      public void run() {
        OwaHelper.logDebug(logTag, "web2LoadData:" + bridge.hasMessageClose);
        if (bridge.hasMessageClose) {
          // The built message HTML goes to the secondary view, and a plain-text copy of the body
          // goes to bodyText, so the plain-text toggle needs no reload.
          secondWebView.loadData(bridge.buildMessage(), "text/html; charset=UTF-8", "UTF-8");
          // Remove the HTML tags and clean up the text
          String plainTextContent = Html.fromHtml(bridge.messageBody).toString().replace("\t", "");
          // Html.fromHtml turns "<p>Hi</p>\tthere" into text like "Hi\n\nthere"; tabs are removed
          // first, and then any HTML comments left in the text.
          plainTextContent = OwaHelper.stripHtmlComments(plainTextContent);
          // Save the plain text to the field
          bodyText.setText(plainTextContent);
        } else {
          // Without the closing marker the message can't be shown, so the activity finishes.
          finishWithReason("web2LoadData");
        }
      }
    });
  }

  void requestFolderPicker() {
    // Posted so that the dialog is created on the UI thread.
    handler.post(new Runnable() {
      public void run() {
        showFolderPicker();
      }
    });
  }

  // Download a file with the system Download Manager
  @SuppressLint("InlinedApi")
  private void downloadWithManager(String urlPassed, String disposition, boolean openAfter) {
    // Downloads through the system DownloadManager; when the content disposition holds a quoted
    // filename it sets the title and, with an SD card, a public "OWA" folder as destination.
    String url = urlPassed;
    String contentDisposition = disposition;
    String filename = "";
    // Handle local document
    if (!url.contains("https://") && !url.contains("http://")) {
      // A URL without a scheme is taken as relative to the server, for example
      // "attachment.ashx?id=1" becomes Settings2.submitUrl followed by that text.
      url = Settings2.submitUrl + urlPassed;
      OwaHelper.logDebug(logTag, "download.url+:" + url);
    } else {
      OwaHelper.logDebug(logTag, "download.url:" + url);
    }
    OwaHelper.logDebug(logTag, "download.contentDisposition:" + contentDisposition);

    // Invoke Download Manager
    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request;
    try {
      // The Request constructor throws for URIs that are not HTTP or HTTPS, and the message is
      // shown as an error.
      request = new DownloadManager.Request(Uri.parse(url));
    } catch (Exception invalidUrl) {
      OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, invalidUrl.getMessage());
      return;
    }

    // Adding 10 skips `filename="` including its opening quote. Example: `attachment;
    // filename="a%20b.pdf"` gives "a%20b.pdf" up to the closing quote, which is then decoded. With
    // no closing quote no title or destination is set.
    int fStart = contentDisposition.indexOf("filename=");
    if (fStart > -1) {
      fStart = fStart + 10;
      filename = contentDisposition.substring(fStart);
      int fEnd = filename.indexOf("\"");
      if (fEnd > -1) {
        filename = filename.substring(0, fEnd);
        filename = OwaHelper.decodeUrlComponent(filename);
        request.setTitle(filename);
        if (OwaHelper.isSdCardMounted()) {
          try {
            // The destination is the "OWA" folder of the shared external storage; a failure here
            // stops the download before it is queued.
            request.setDestinationInExternalPublicDir(File.separator + "OWA", filename);
          } catch (Exception e) {
            OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, "download.setDestinationInExternalPublicDir.Exception");
            OwaHelper.logDebug(logTag, "download.setDestinationInExternalPublicDir.Exception");
            return;
          }
        }
      }
    }

    String cookie = Settings2.cookie;
    // The session cookie is sent only when the URL's host is the one in Settings2.submitUrl.
    if (cookie != null && isOwaUrl(url)) {
      request.addRequestHeader("Cookie", cookie);
    }
    try {
      downloadManager.enqueue(request);
    } catch (Exception e) {
      OwaHelper.showAlert(activity, OwaHelper.AlertType.TOAST, "onDownloadStart.enqueue.Exception");
      OwaHelper.logDebug(logTag, "download.enqueue.Exception");
      return;
    }

    // Opens the system downloads list only after the request was queued.
    if (openAfter) {
      try {
        startActivity(new Intent().setAction(DownloadManager.ACTION_VIEW_DOWNLOADS));
      } catch (Exception e) {
        OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR,
            getString(R.string.message_no_download));
        OwaHelper.logDebug(logTag, "download.startActivity.Exception");
        return;
      }
    }
  }


  private void loadUrlWithAction(PendingAction action, String url) {
    // Sets the action for handling with onPageFinished, and loads up a URL.
    pendingAction = action;
    // pendingAction is a single slot: a second call before the page finishes replaces the first
    // action, and only the last one runs.
    webView.loadUrl(url);
  }


  // Handle a file download detected by WebViewClient
  private void handleDownload(String url, final String contentDisposition, boolean openAfter) {
    // Request storage permission first
    if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") !=
        PackageManager.PERMISSION_GRANTED) {
      // Without storage permission the permission is requested with code 0 and the method returns
      // without downloading.
      android.support.v4.app.ActivityCompat.requestPermissions(activity,
        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
      return;
    }

    final String tempDisposition;
    // A null disposition becomes a quoted "unknown" name, so the filename parsing in both download
    // methods finds a value.
    if (contentDisposition == null) {
      tempDisposition = "attachment; filename=\"unknown\"";
    } else {
      tempDisposition = contentDisposition;
    }

    // Fall back to the HTTP client below API level 10
    if ((Settings2.downloadManager == 1) && (!OwaHelper.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD_MR1))) {
      // DownloadManager mode needs API level 10; below that the static setting is changed to the
      // HTTP client for the rest of the process.
      Settings2.downloadManager = 0;
    }

    // Dispatch to download manager or our http client
    switch (Settings2.downloadManager) {
    // 0 uses the HTTP client, 1 the DownloadManager and 2 hands the full URL to another app; any
    // other value downloads nothing.
    case 0:
      downloadWithHttpClient(url, tempDisposition, openAfter);
      break;
    case 1:
      downloadWithManager(url, tempDisposition, openAfter);
      break;
    case 2:
      // Hand the url to another app
      OwaHelper.openUrl(activity, resolveDownloadUrl(url));
      break;
    }
  }
  void handleSearchResult(final String html) {
    // Run on main thread of this activity
    handler.post(new Runnable() {
      public void run() {
        OwaHelper.logDebug(logTag, "selectAllSearched:" + html);
        // Any double quote in the returned HTML counts as a search hit and starts deleting all
        // matches, finishing on DELETE_ALL. For example, "" or "none" finishes at once with
        // NO_SEARCH.
        if (html.contains("\"")) {
          loadUrlWithAction(PendingAction.DELETE_ALL, bridge.deleteAll());
        } else {
          finishWithReason("NO_SEARCH");
        }
      }
    });
  }

  private void downloadWithHttpClient(String urlPassed, final String disposition, final boolean openAfter) {
    // Fetches the file in memory with an asynchronous client on ports 80 and 443 and saves it
    // through OwaHelper.saveBinaryFile when the response arrives.
    String url = urlPassed;
    final String contentDisposition = disposition;

    if (!url.contains("https://") && !url.contains("http://")) {
      url = Settings2.submitUrl + url;
      OwaHelper.logDebug(logTag, "download.url+:" + url);
    } else {
      OwaHelper.logDebug(logTag, "download.url:" + url);
    }
    OwaHelper.logDebug(logTag, "download.contentDisposition:" + contentDisposition);

    // *** Simple HTTP Transfer ***
    com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient(true, 80, 443);
    // The single pattern ".*" lets the binary handler accept a response of any content type.
    String[] allowedTypes = new String[]{ ".*" };
    String cookie = Settings2.cookie;
    // The session and the account's credentials go to the OWA server alone
    if (isOwaUrl(url)) {
      // The cookie and the account's basic-auth credentials are added only when the URL's host
      // matches Settings2.submitUrl.
      if (cookie != null) {
        client.addHeader("Cookie", cookie);
      }
      client.setBasicAuth(Settings2.getCurrentAuthUsername(), Settings2.getCurrentAuthPassword());
    }
    client.get(url, new com.loopj.android.http.BinaryHttpResponseHandler(allowedTypes) {
      @Override
      public void onSuccess(byte[] fileData) {
        OwaHelper.logDebug(logTag, "onDownloadStart.onSuccess.length:" + Integer.toString(fileData.length));
        String filename = "";

        // Adding 9 points just after "filename=". A quoted name ends at its closing quote, and a
        // bare name at ';' or at the end of the header.
        int fStart = contentDisposition.indexOf("filename=");
        if (fStart > -1) {
          fStart = fStart + 9;
          // A quoted name ends at its closing quote, a bare one at ';' or the end
          String end = contentDisposition.startsWith("\"", fStart) ? "\"" : ";";
          // Appending the terminator means indexOf always finds it. Example: `filename=x.txt`
          // becomes "x.txt;" and then "x.txt"; `filename="a.pdf"` drops the opening quote, giving
          // `a.pdf""` and then "a.pdf".
          filename = contentDisposition.substring(fStart + (end.equals("\"") ? 1 : 0)) + end;
          filename = filename.substring(0, filename.indexOf(end));
          filename = OwaHelper.decodeUrlComponent(filename);
        }
        // An empty name, whether from a missing "filename=" or an empty quoted name, falls back to
        // "unknown".
        if (filename.length() == 0) {
          filename = "unknown";
        }
        OwaHelper.logDebug(logTag, "download.onSuccess.filename:" + filename);
        // openAfter is passed on so that the saved file can be opened after the last download.
        OwaHelper.saveBinaryFile(activity, filename, fileData, openAfter);
      }
    });
  }

  /**
   * Sets the enabled look of both button sets at once. The plain-text button shows the txt icon
   * while the HTML view is active and the html icon while the text view is active.
   */
  private void setButtonsEnabled(Boolean state) {
    OwaHelper.setButtonIconEnabled(this, state, moveButton, R.drawable.ic_move,
        Settings2.getIconColorText());
    OwaHelper.setButtonIconEnabled(this, state, deleteButton, R.drawable.ic_delete,
        Settings2.getIconColorText());
    OwaHelper.setButtonIconEnabled(this, state, junkButton, R.drawable.ic_junk,
        Settings2.getIconColorText());
    OwaHelper.setButtonIconEnabled(this, state, downloadButton, R.drawable.ic_download,
        Settings2.getIconColorText());
    if(!Settings2.messagePlainText) {
      OwaHelper.setButtonIconEnabled(this, state, plainTextButton,R.drawable.ic_file_extension_txt,
          Settings2.getIconColorText());
    } else {
      OwaHelper.setButtonIconEnabled(this, state, plainTextButton, R.drawable.ic_file_extension_html,
          Settings2.getIconColorText());
    }
    OwaHelper.setButtonIconEnabled(this, state, replyButton,
        R.drawable.ic_reply, Settings2.getIconColorText());

    OwaHelper.setTextButtonIcon(this, state, moveButton2, R.drawable.ic_move,
        Settings2.getIconColorText());
    OwaHelper.setTextButtonIcon(this, state, deleteButton2, R.drawable.ic_delete,
        Settings2.getIconColorText());
    OwaHelper.setTextButtonIcon(this, state, junkButton2, R.drawable.ic_junk,
        Settings2.getIconColorText());
    OwaHelper.setTextButtonIcon(this, state, downloadButton2, R.drawable.ic_download,
        Settings2.getIconColorText());
    if(!Settings2.messagePlainText) {
      OwaHelper.setTextButtonIcon(this, state, plainTextButton2,R.drawable.ic_file_extension_txt,
          Settings2.getIconColorText());
    } else {
      OwaHelper.setTextButtonIcon(this, state, plainTextButton2,R.drawable.ic_file_extension_html,
          Settings2.getIconColorText());
    }
    OwaHelper.setTextButtonIcon(this, state, replyButton2,
        R.drawable.ic_reply, Settings2.getIconColorText());

  }

  void updateDownloadButtons() {
    handler.post(new Runnable() {
      public void run() {
        // The download buttons appear only when the bridge found at least one attachment name.
        if (bridge.attachmentName.size() == 0) {
          downloadButton.setVisibility(View.GONE);
          downloadButton2.setVisibility(View.GONE);
        } else {
          downloadButton.setVisibility(View.VISIBLE);
          downloadButton2.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Splits a mailto body into address, subject and body and opens compose with them. Example:
   * "name?subject=Hi&body=See%20you" gives address "name", subject "Hi" and the decoded body; a
   * missing value after "subject=" or "body=" leaves that field "".
   */
  private void composeMailTo(String allurl) {
    String address = allurl;
    String subject = "";
    String body = "";

    if (allurl.contains("?")) {
      address = allurl.split("\\?")[0];
    }

    // Parse out the subject
    if (allurl.contains("subject=")) {
      try {
        subject = OwaHelper.decodeUrlComponent(allurl.split("subject=")[1].split("&")[0]);
      } catch (Exception e) {
        // If parsing fails, set subject to empty string
        subject = "";
      }
    }

    // Parse out the body
    if (allurl.contains("body=")) {
      try {
        body = OwaHelper.decodeUrlComponent(allurl.split("body=")[1].split("&")[0]);
      } catch (Exception e) {
        // If parsing fails, set body to empty string
        body = "";
      }
    }

    // Pass the address, subject and body on to compose, with no attachment
    OwaHelper.composeFields = new TextFields(address, "", "", subject, body);
    OwaHelper.mailAction = OwaHelper.ComposeMode.NEW_MAIL_CONTENT;
    startActivity(new Intent(context, ComposeActivity.class));
  }

  void finishLater() {
    // Posted so that finish runs on the UI thread, after work already queued on the handler.
    handler.post(new Runnable() {
      public void run() {
        // Close on the main thread
        finishWithReason("handler");
      }
    });
  }

  // Start compose in the given mode and wait for its result
  void startComposeMode(final int mode) {
    // Run on main thread of this activity
    handler.post(new Runnable() {
      public void run() {
        OwaHelper.logDebug(logTag, "startCompose:" + Integer.toString(mode));
        // Modes 0 to 3 select reply, reply all, forward and draft. Any other value leaves the
        // previous OwaHelper.mailAction in place but still starts compose.
        switch (mode) {
        case 0:
          OwaHelper.mailAction = OwaHelper.ComposeMode.REPLY;
          break;
        case 1:
          OwaHelper.mailAction = OwaHelper.ComposeMode.REPLY_ALL;
          break;
        case 2:
          OwaHelper.mailAction = OwaHelper.ComposeMode.FORWARD;
          break;
        case 3:
          OwaHelper.mailAction = OwaHelper.ComposeMode.DRAFT;
          break;
        }
        // The compose result comes back under ACTIVITY_COMPOSE, where RESULT_FIRST_USER closes the
        // message and RESULT_CANCELED starts the draft clean-up.
        startActivityForResult(new Intent(context, ComposeActivity.class), ACTIVITY_COMPOSE);
      }
    });
  }

  // Handle an (un)hidden secondary button toggle
  void setShowContentVisible(final boolean state) {
    // Run on main thread of this activity
    handler.post(new Runnable() {
      public void run() {
        // INVISIBLE, not GONE, keeps the button's space in the layout when hidden.
        if (state) {
          showContentButton.setVisibility(View.VISIBLE);
        } else {
          showContentButton.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  // Whether a download url is on the OWA server the account signed in to
  private boolean isOwaUrl(String url) {
    // Compares hosts ignoring case; a URL with no host, such as a relative path, never matches.
    String host = Uri.parse(url).getHost();
    return host != null && host.equalsIgnoreCase(Uri.parse(Settings2.submitUrl).getHost());
  }

  private String resolveDownloadUrl(String urlPassed) {
    String url = urlPassed;
    if (!url.contains("https://") && !url.contains("http://")) {
      url = Settings2.submitUrl + url;
      OwaHelper.logDebug(logTag, "download.url+:" + url);
    } else {
      OwaHelper.logDebug(logTag, "download.url:" + url);
    }
    return url;
  }

  void postLayoutMeeting() {
    handler.post(new Runnable() {
      public void run() {
        // With meeting buttons the meeting row is laid out; otherwise it is hidden and the tab
        // layout is rebuilt without it.
        if(bridge.hasMeetingButtons) {
          layoutMeetingToolbar();
        } else {
          toolbarMeeting.setVisibility(View.GONE);
          Settings2.updateTabLayout(toolbar, toolbarText, navLayout, getResources().getConfiguration().orientation);
        }
      }
    });
  }
}
