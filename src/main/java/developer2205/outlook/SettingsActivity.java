/*
 * Lets the user edit four account slots, indexes 0 to 3, plus app-wide preferences, all held in
 * static arrays and fields of Settings2. The screen keeps one slot index, selectedAccount.
 * Switching slots first copies the six text fields into the old slot and then fills them from the
 * new one, so edits survive a switch. ok() writes the current slot and the spinner, checkbox and
 * text values back, checks the URL, and finishes with RESULT_OK. Leaving by the home button
 * finishes with the RESULT_CANCELED set at the end of onCreate, but slot edits already copied by a
 * switch stay in Settings2.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    private EditText url;
    private EditText username;
    private EditText password;
    private EditText alias;
    private EditText authUserName;
    private EditText authPassword;

    private Spinner theme;
    private Spinner labels;
    private Spinner downloadManager;

    private EditText toolbarDx;
    private EditText toolbarDy;

    private ToggleButton account1;
    private ToggleButton account2;
    private ToggleButton account3;
    private ToggleButton account4;

    private CheckBox usePin;
    private CheckBox disableConnectionCheck;
    private CheckBox volumeButtonCheck;

    private EditText userAgentControl;
    private String userAgent;

    private final String logTag = SettingsActivity.class.getSimpleName();
    /**
     * Both alias this so that anonymous listeners below, where this means the listener, can still
     * reach the activity for dialogs and isFinishing().
     */
    private final Context context = this;
    private final Activity activity = this;

    /**
     * Starts from the globally stored slot. Nothing in this class writes Settings2.selectedAccount
     * back, so a slot picked here lasts only while the screen is open.
     */
    private int selectedAccount = Settings2.selectedAccount;

    /**
     * Saves before changing the index: loading first would replace the fields and lose the old
     * slot's unsaved edits. The four toggles are not grouped, so each handler sets all four by
     * hand; setting its own button checked keeps it on when the user taps an already selected
     * slot.
     */
    public void account1(View view) {
        saveAccount(selectedAccount);
        selectedAccount = 0;
        loadAccount(selectedAccount);
        account1.setChecked(true);
        account2.setChecked(false);
        account3.setChecked(false);
        account4.setChecked(false);
    }

    /**
     * Same steps as account1, for slot 1.
     */
    public void account2(View view) {
        saveAccount(selectedAccount);
        selectedAccount = 1;
        loadAccount(selectedAccount);

        account1.setChecked(false);
        account2.setChecked(true);
        account3.setChecked(false);
        account4.setChecked(false);
    }

    /**
     * Same steps as account1, for slot 2.
     */
    public void account3(View view) {
        saveAccount(selectedAccount);

        selectedAccount = 2;
        loadAccount(selectedAccount);
        account1.setChecked(false);
        account2.setChecked(false);
        account3.setChecked(true);
        account4.setChecked(false);
    }

    /**
     * Same steps as account1, for slot 3.
     */
    public void account4(View view) {
        saveAccount(selectedAccount);

        selectedAccount = 3;
        loadAccount(selectedAccount);
        account1.setChecked(false);
        account2.setChecked(false);
        account3.setChecked(false);
        account4.setChecked(true);
    }

    /**
     * Colour settings are per account. The index is handed over through the shared
     * OwaHelper.colorsAccount, not as an intent extra, and SettingsColorsActivity reads and writes
     * that slot.
     */
    public void colors(View view) {
        // Colours are a locked feature; the unlock dialog is shown instead and the colour screen
        // is not opened.
        if (!OwaHelper.unlocked) {
            TrialManager.showUnlockDialog(getString(R.string.not_unlocked), this, null, null);
            return;
        }

        OwaHelper.colorsAccount = selectedAccount;
        Intent intent = new Intent(context, SettingsColorsActivity.class);
        // Passes the theme currently chosen in the spinner, which Settings2 does not hold until
        // ok() runs.
        intent.putExtra("theme", getSelectedTheme());
        startActivity(intent);
    }

    public void help(View view) {
        OwaHelper.showAlert(this, OwaHelper.AlertType.LONG_INFO, getString(R.string.help_string));
    }

    /**
     * Blocked unless logged in or notifications are already enabled, and also when the
     * selected account has no saved password.
     */
    public void notification(View view) {
        if (!OwaHelper.loggedIn && !Settings2.notificationEnabled) {
            OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.was_no_login));
            return;
        }
        // Reads the stored password of the slot, not the password field, so text typed since the
        // last save or switch is not seen here.
        if (Settings2.passwords[selectedAccount].length() == 0) {
            OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.no_password));
            return;
        }

        Intent intent = new Intent(context, SettingsNotificationActivity.class);
        startActivity(intent);
    }

    /**
     * Only fills the URL field. The value reaches Settings2 through saveAccount, on ok() or on a
     * slot switch.
     */
    public void office365(View view) {
        url.setText("https://outlook.office365.com/owa/");
    }

    @SuppressLint("InlinedApi")
	public void ok(View view) {
        // Must come first so that the URL check below reads the text now in the fields.
        this.saveAccount(selectedAccount);
        
        Settings2.theme = this.getSelectedTheme();
        
        Settings2.iconLabels = labels.getSelectedItemPosition();

        Settings2.downloadManager = downloadManager.getSelectedItemPosition();

        Settings2.usePin = usePin.isChecked();

        Settings2.disableConnectionCheck = disableConnectionCheck.isChecked();

        Settings2.volumeButtonHandling = volumeButtonCheck.isChecked();

        Settings2.userAgent = userAgentControl.getText().toString();

        // A non-empty URL must pass normalizeAccountUrl. An empty URL is allowed only while
        // countAccounts finds at least one account. On failure the method returns before the icon
        // sizes are parsed and before finishing, but every value written above stays in Settings2.
        if (Settings2.urls[selectedAccount].length() != 0) {
            if (Settings2.normalizeAccountUrl(selectedAccount) == false) {
                OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.invalid_url));
                return;
            }
        } else {
            if (Settings2.countAccounts() <= 0) {
                OwaHelper.showAlert(this, OwaHelper.AlertType.ERROR, getString(R.string.invalid_url));
                return;
            }
        }

        // Empty, non-numeric or out-of-int-range text makes parseInt throw and 50 is stored. For
        // example "" gives 50, "12" gives 12 and "99999999999" gives 50. Negative numbers pass
        // unchanged.
        try {
            Settings2.iconDx = Integer.parseInt(toolbarDx.getText().toString());
        } catch (Exception ex) {
            Settings2.iconDx = 50;
        }

        try {
            Settings2.iconDy = Integer.parseInt(toolbarDy.getText().toString());
        } catch (Exception ex) {
            Settings2.iconDy = 50;
        }

        // Replaces the RESULT_CANCELED set in onCreate; ok() is the only place that does.
        setResult(RESULT_OK);
        this.stopActivity("ok");
    }

    @Override
    @SuppressLint({"InlinedApi", "SetTextI18n"})
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OwaHelper.logDebug(logTag, "onCreate");

        // Applied before setContentView so the inflated layout uses the stored theme.
        Settings2.applyTheme(this, true);

        this.setContentView(R.layout.activity_settings);

        url = this.findViewById(R.id.url);
        username = this.findViewById(R.id.username);
        password = this.findViewById(R.id.password);
        alias = this.findViewById(R.id.alias);
        authUserName = this.findViewById(R.id.auth_username);
        authPassword = this.findViewById(R.id.auth_password);

        final LinearLayout themeView = this.findViewById(R.id.themeView);
        theme = this.findViewById(R.id.theme);
        labels = this.findViewById(R.id.labels);
        downloadManager = this.findViewById(R.id.download_manager);

        TextView urlText = this.findViewById(R.id.urlLabel);

        toolbarDx = this.findViewById(R.id.toolbar_dx);
        toolbarDy = this.findViewById(R.id.toolbar_dy);

        account1 = this.findViewById(R.id.account1);
        account2 = this.findViewById(R.id.account2);
        account3 = this.findViewById(R.id.account3);
        account4 = this.findViewById(R.id.account4);

        usePin = this.findViewById(R.id.use_pin);
        disableConnectionCheck = this.findViewById(R.id.disable_connection_check);
        volumeButtonCheck = this.findViewById(R.id.enable_volume_button_handling);

        userAgentControl = this.findViewById(R.id.useragent);

        // Needs the EditText fields looked up above; calling it earlier would use null references.
        this.loadAccount(selectedAccount);

        toolbarDx.setText(Integer.toString(Settings2.iconDx));
        toolbarDy.setText(Integer.toString(Settings2.iconDy));

        // Clears all four, then checks the one that matches. An index other than 0 to 3 matches no
        // case and leaves all four unchecked.
        account1.setChecked(false);
        account2.setChecked(false);
        account3.setChecked(false);
        account4.setChecked(false);
        switch (this.selectedAccount) {
            case 0:
                account1.setChecked(true);
                break;
            case 1:
                account2.setChecked(true);
                break;
            case 2:
                account3.setChecked(true);
                break;
            case 3:
                account4.setChecked(true);
                break;
        }

        // The theme choice exists only from Honeycomb on; earlier versions hide both the row and
        // the spinner below. Spinner positions 0 to 3 map to the four styles in the same order
        // that getSelectedTheme reads them, so both places must change together.
        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            List<String> list;
            ArrayAdapter<String> dataAdapter;

            // themes
            list = new ArrayList<String>();
            list.add(this.getString(R.string.theme_holo_dark));
            list.add(this.getString(R.string.theme_holo_light));
            // Before Ice Cream Sandwich only two entries exist, so positions 2 and 3 cannot be
            // chosen there.
            if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                list.add(this.getString(R.string.theme_default_dark));
                list.add(this.getString(R.string.theme_default_light));
            }
            dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            theme.setAdapter(dataAdapter);
            // A stored theme of 0 is replaced by the platform default for the API level. This
            // writes Settings2.theme even if the user later leaves without ok().
            if (Settings2.theme == 0)
                if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                    Settings2.theme = android.R.style.Theme_DeviceDefault;
                else
                    Settings2.theme = android.R.style.Theme_Holo;
            switch (Settings2.theme) {
                case android.R.style.Theme_Holo:
                    theme.setSelection(0);
                    break;
                case android.R.style.Theme_Holo_Light:
                    theme.setSelection(1);
                    break;
                case android.R.style.Theme_DeviceDefault:
                    theme.setSelection(2);
                    break;
                case android.R.style.Theme_DeviceDefault_Light:
                    theme.setSelection(3);
                    break;
                // Any stored style outside the four listed shows position 0.
                default:
                    theme.setSelection(0);
                    break;
            }
        } else {
            themeView.setVisibility(View.GONE);
            theme.setVisibility(View.GONE);
        }

        // icon labels
        List<String> list = new ArrayList<String>();
        list.add(this.getString(R.string.icon_label_landscape));
        list.add(this.getString(R.string.icon_label_hide));
        list.add(this.getString(R.string.icon_label_show));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        labels.setAdapter(dataAdapter);
        labels.setSelection(Settings2.iconLabels);

        // download manager
        list = new ArrayList<String>();
        list.add(this.getString(R.string.download_manager_builtin));
        list.add(this.getString(R.string.download_manager_system));
        list.add(this.getString(R.string.download_manager_external));
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downloadManager.setAdapter(dataAdapter);
        downloadManager.setSelection(Settings2.downloadManager);

        usePin.setChecked(Settings2.usePin);

        disableConnectionCheck.setChecked(Settings2.disableConnectionCheck);

        volumeButtonCheck.setChecked(Settings2.volumeButtonHandling);

        userAgentControl.setText(Settings2.userAgent);

        // Default result. Back, home or any other exit that skips ok() reports this value.
        this.setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes without saving the fields. The method returns true for every item, handled or
        // not.
        if (item.getItemId() == android.R.id.home)
            this.stopActivity("actionBarBack");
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

    /**
     * A checkbox click handler runs after the box has toggled, so an unchecked box means the user
     * turned the pin off; the stored pin is then left as it is. Turning it on opens a dialog that
     * asks twice. An empty first entry does nothing, a mismatch shows an error and keeps the
     * dialog open, and a match stores Settings2.pin at once, even if ok() is never pressed.
     * Cancelling the dialog unchecks the box again.
     */
    public void use_pin(View view) {
        if (!usePin.isChecked())
            return;

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getText(R.string.prompt_pin));

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText pin = new EditText(this);
        pin.setHint(R.string.pin);
        pin.setInputType(OwaHelper.getDialogInputType());
        linearLayout.addView(pin);

        final EditText pin2 = new EditText(this);
        pin2.setHint(R.string.pin_retype);
        pin2.setInputType(OwaHelper.getDialogInputType());
        linearLayout.addView(pin2);

        // Converts 5 density-independent pixels to pixels. For example, a density of 2.0 gives 10
        // px of padding and margin.
        final float scale = this.getResources().getDisplayMetrics().density;
        final Button okButton = new Button(this);
        okButton.setText(this.getString(R.string.ok));
        final int padding = (int) (5 * scale);
        okButton.setPadding(padding, padding, padding, padding);
        okButton.setTextColor(Color.WHITE);
        okButton.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        okButton.setLayoutParams(layoutParams);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinString = pin.getText().toString();
                String pin2String = pin2.getText().toString();

                if (pinString.length() == 0)
                    return;

                if (pinString.equals(pin2String)) {
                    Settings2.pin = pinString;
                    dialog.dismiss();
                } else
                    OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.pin_mismatch));
            }
        });
        linearLayout.addView(okButton);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Keeps the checkbox from claiming a pin that was never entered.
                usePin.setChecked(false);
            }
        });

        dialog.setContentView(linearLayout);
        // Skips showing the dialog while the activity is finishing, because its window is going
        // away.
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * The labels below and the switch cases share positions 0 to 7, so adding an entry needs both.
     * Only the text field is updated here; Settings2.userAgent takes the field text in ok(), so
     * the user can still edit the chosen string. Case 0 stores a short marker value rather than a
     * full browser string.
     */
    public void useragentlist(View view) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // default
                        userAgent = "android.webview";
                        break;

                    case 1: // chrome 45
                        userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36";
                        break;

                    case 2: // edge microsoft
                        userAgent = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240";
                        break;

                    case 3: // firefox 40
                        userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0";
                        break;

                    case 4: // internet explorer
                        userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
                        break;

                    case 5: // internet explorer 11
                        userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; MATBJS; rv:11.0) like Gecko";
                        break;

                    case 6: // opera 31
                        userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.155 Safari/537.36 OPR/31.0.1889.174";
                        break;

                    case 7: // safari 7
                        userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.71 (KHTML like Gecko) WebVideo/1.0.1.10 Version/7.0 Safari/537.71";
                        break;

                }
                userAgentControl.setText(userAgent);
            }
        };

        List<String> list = new ArrayList<String>();
        list.add("Default");
        list.add("Chrome 45.0 (Win 7 - 32 bit)");
        list.add("Edge (Microsoft) 12.1");
        list.add("Firefox 40.0 (Win 10)");
        list.add("MSIE 8 - standard mode (Win XP)");
        list.add("MSIE 11.0 (Win 10)");
        list.add("Opera 31.0 (Webkit 537.36) (Win 7 64 bit)");
        list.add("Safari 7.0 (Win 7)");

        OwaHelper.showListDialog(getString(R.string.useragentlist), this, listener, null, list, null);
    }

    /**
     * Fills the six fields from the slot arrays at one index. An index beyond the arrays' length
     * throws.
     */
    private void loadAccount(int account) {
        this.url.setText(Settings2.urls[account]);
        this.username.setText(Settings2.usernames[account]);
        this.password.setText(Settings2.passwords[account]);
        this.alias.setText(Settings2.aliases[account]);
        this.authUserName.setText(Settings2.authUsernames[account]);
        this.authPassword.setText(Settings2.authPasswords[account]);
    }

    private void stopActivity(String methodName) {
        OwaHelper.logDebug(logTag, "stopActivity:" + methodName);
        finish();
    }

    /**
     * Below Honeycomb the spinner is hidden and DeviceDefault is returned. A position outside 0 to
     * 3 also falls back to DeviceDefault.
     */
    @SuppressLint("InlinedApi")
    private int getSelectedTheme() {
        int selectedTheme = android.R.style.Theme_DeviceDefault;

        if (OwaHelper.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            int selected = theme.getSelectedItemPosition();
            if (selected == 0)
                selectedTheme = android.R.style.Theme_Holo;
            else if (selected == 1)
                selectedTheme = android.R.style.Theme_Holo_Light;
            else if (selected == 2)
                selectedTheme = android.R.style.Theme_DeviceDefault;
            else if (selected == 3)
                selectedTheme = android.R.style.Theme_DeviceDefault_Light;
        }

        return selectedTheme;
    }

    /**
     * Mirrors loadAccount and writes the fields even when they are empty, so clearing the URL
     * field and switching slots clears that slot's stored URL.
     */
    private void saveAccount(int account) {
        Settings2.urls[account] = url.getText().toString();
        Settings2.usernames[account] = username.getText().toString();
        Settings2.passwords[account] = password.getText().toString();
        Settings2.aliases[account] = alias.getText().toString();
        Settings2.authUsernames[account] = authUserName.getText().toString();
        Settings2.authPasswords[account] = authPassword.getText().toString();
    }

}
