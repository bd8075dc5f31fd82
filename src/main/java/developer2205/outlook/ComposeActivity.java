/*
 * Runs the mail compose screen. On create it prefills the recipient, subject and body fields from
 * shared OwaHelper state, chosen by OwaHelper.mailAction. Save and send copy the fields into
 * OwaHelper.composeFields through saveFields, set a target action and start WebActivity with
 * request code 4. The recipient buttons set OwaHelper.recipientType and start ContactActivity with
 * request code 3. onActivityResult then appends the chosen contacts, finishes (reporting a draft),
 * or resolves an ambiguous address through pickAddress. Data passes between these activities only
 * through static fields of OwaHelper and Settings2, since no extras are put on the intents, so
 * those fields must be set before each start.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity for composing mail
 */

public class ComposeActivity extends Activity {

    private final String tag = ComposeActivity.class.getSimpleName();
    /**
     * Both fields point at this instance; context is used to build intents and activity to anchor
     * alerts.
     */
    private final Context context = this;
    private final ComposeActivity activity = this;
    private MultiAutoCompleteTextView toView;
    private MultiAutoCompleteTextView ccView;
    private MultiAutoCompleteTextView bccView;
    private EditText subjectView;
    private EditText bodyView;
    private EditText addedBodyView;
    private Button sendButton;
    private Button toButton;
    private Button ccButton;
    private Button bccButton;
    private ImageButton backButton;
    private ImageButton saveButton;
    private ImageButton importantButton;
    private ImageButton notImportantButton;
    private RelativeLayout ccLayout;
    private RelativeLayout bccLayout;
    private HorizontalScrollView toolbar;
    private LinearLayout secondToolbar;
    private CheckBox attachmentsCheckBox;
    /**
     * important and notImportant are kept from being true together by the two toggle handlers,
     * though both may be false; saveFields copies them into composeFields.
     */
    private boolean important = false;
    private boolean notImportant = false;

    /**
     * Lists OwaHelper.unresolvedNames from index 1 on in a dialog titled with the unresolved text
     * at index 0. Picking a candidate replaces that text in all three recipient fields.
     * onActivityResult calls this only when the list holds more than one entry.
     */
    private void pickAddress() {

        final List<String> items = new ArrayList<>();

        // this will be called when item is selected
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {

                // unresolvedNames holds the unresolved address at index 0 and the candidates after it;
                // the dialog lists only the candidates, so position 0 in the dialog maps to index
                // 1 here.
                String address = OwaHelper.unresolvedNames.get(position + 1);
                if (address.contains("[")) {
                    int start = address.indexOf("[");
                    int end = address.indexOf("]");
                    if ((start > 0) && (end > 0)) {
                        address = address.substring(start + 1, end);
                    }
                }
                // Uses the unresolved entry itself as the search text, so every occurrence of it
                // in To, Cc and Bcc is swapped.
                ComposeActivity.this.replaceInAllFields(OwaHelper.unresolvedNames.get(0), address);
            }
        };

        // skipping first field
        for (int i = 1; i < OwaHelper.unresolvedNames.size(); i++) {
            items.add(OwaHelper.unresolvedNames.get(i));
        }

        OwaHelper.showListDialog(getString(R.string.select_address) + " '" +
                OwaHelper.unresolvedNames.get(0) + "'", this, listener, null, items, null);
    }


    private void applyTheme() {

        // Both toolbars take the icon color; the display density is passed on so Settings2 can
        // size each button. onConfigurationChanged reruns this method.
        toolbar.setBackgroundColor(Settings2.getIconColor());
        secondToolbar.setBackgroundColor(Settings2.getIconColor());
        float scale = getResources().getDisplayMetrics().density;
        Settings2.setupIconButton(this, backButton, R.drawable.ic_back, scale);
        Settings2.setupIconButton(this, saveButton, R.drawable.ic_save, scale);
        Settings2.setupIconButton(this, importantButton, R.drawable.ic_important, scale);
        Settings2.setupIconButton(this, notImportantButton, R.drawable.ic_notimportant, scale);
        Settings2.setupButton(this, sendButton, R.drawable.ic_send, scale);
        Settings2.setupButton(this, toButton, 0, scale);
        Settings2.setupButton(this, ccButton, 0, scale);
        Settings2.setupButton(this, bccButton, 0, scale);
    }


    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        OwaHelper.logDebug(tag, "onActivityResult.requestCode:" + Integer.toString(requestCode) +
                ",resultCode:" +
                Integer.toString(resultCode));
        if (resultCode == RESULT_OK) {
            // Code 3 comes from openContacts. recipientView starts as toView, so a recipientType
            // matching none of the three cases still writes to To.
            if (requestCode == 3) {
                // selected addresses from ContactActivity
                EditText recipientView = toView;
                switch (OwaHelper.recipientType) {
                    case TO:
                        recipientView = toView;
                        break;
                    case CC:
                        recipientView = ccView;
                        break;
                    case BCC:
                        recipientView = bccView;
                        break;
                }
                String dest = recipientView.getText().toString();
                String selected = dest;
                if (dest.length() > 0) {
                    selected += "; ";
                }
                selected = selected + OwaHelper.joinSelectedContacts();

                recipientView.setText(selected);
            }
            // Code 4 comes from ok or save, which both start WebActivity.
            if (requestCode == 4) {
                // returned from WebActivity
                switch (OwaHelper.mailAction) {
                    case NEW_MAIL:
                    case NEW_MAIL_CONTENT:
                    case FORWARD_ATTACHMENT:
                    case FORWARD:
                    case REPLY:
                    case REPLY_ALL:
                        break;
                    // Only a draft reports RESULT_FIRST_USER to the caller; every other action just
                    // finishes.
                    case DRAFT:
                        // report the draft to the caller
                        setResult(RESULT_FIRST_USER);
                }
                // Every successful return from WebActivity closes the compose screen, whatever the
                // action.
                stopActivity("RESULT_OK");
            }
        } else {
            // A non-OK result from ContactActivity, or any other non-OK code from WebActivity,
            // leaves the screen open with its fields unchanged.
            if (requestCode == 4) {
                // address not resolved: show the error or let the user pick one
                if (resultCode == RESULT_FIRST_USER) {
                    // A single entry means there is only the unresolved text and no candidates, so
                    // an error with that text is shown instead of the picker.
                    if (OwaHelper.unresolvedNames.size() == 1) {
                        OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, OwaHelper.unresolvedMessage + "\n'" + OwaHelper.unresolvedNames.get(0) + "'");
                        return;
                    }
                    pickAddress();
                }
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        // Reapplies the toolbar colors and button setup after a configuration change is delivered
        // here.
        applyTheme();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(tag, "onCreate");
        // The theme is applied before setContentView, so the layout inflates under it.
        Settings2.applyTheme(this, true);

        setContentView(R.layout.activity_compose);
        toolbar = findViewById(R.id.toolbar);
        secondToolbar = findViewById(R.id.toolbar2);

        toView = findViewById(R.id.to_txt);
        ccView = findViewById(R.id.cc_txt);
        bccView = findViewById(R.id.bcc_txt);
        subjectView = findViewById(R.id.subject);
        bodyView = findViewById(R.id.body);
        TextView bodyHint = findViewById(R.id.body_hint);
        addedBodyView = findViewById(R.id.added_body);
        sendButton = findViewById(R.id.ok);
        toButton = findViewById(R.id.to_btn);
        ccButton = findViewById(R.id.cc_btn);
        bccButton = findViewById(R.id.bcc_btn);
        backButton = findViewById(R.id.back);
        saveButton = findViewById(R.id.save);
        importantButton = findViewById(R.id.important);
        notImportantButton = findViewById(R.id.notimportant);

        ccLayout = findViewById(R.id.layout_cc);
        bccLayout = findViewById(R.id.layout_bcc);
        attachmentsCheckBox = findViewById(R.id.add_attachments);
        TextView attachmentsText = findViewById(R.id.add_attachments_error);
        // The attachment error line is shown or hidden from OwaHelper.attachmentsError only once,
        // when the screen is created.
        if (OwaHelper.attachmentsError) {
            attachmentsText.setVisibility(View.VISIBLE);
        } else {
            attachmentsText.setVisibility(View.GONE);
        }

        // Adding auto complete
        try {
            // Arrays.sort orders the shared Settings2.addressBook array in place. Each recipient
            // field gets its own adapter over that array, and a SemicolonTokenizer so every
            // semicolon-separated address autocompletes on its own. Any exception is swallowed, so
            // the screen still opens, just without suggestions.
            if (Settings2.addressBook != null && Settings2.addressBook.length > 0) {
                Arrays.sort(Settings2.addressBook);
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(this, R.layout.auto_complete, Settings2.addressBook);
                toView.setAdapter(adapter);
                toView.setTokenizer(new OwaHelper.SemicolonTokenizer());
                adapter = new ArrayAdapter<>(this, R.layout.auto_complete, Settings2.addressBook);
                ccView.setAdapter(adapter);
                ccView.setTokenizer(new OwaHelper.SemicolonTokenizer());
                adapter = new ArrayAdapter<>(this, R.layout.auto_complete, Settings2.addressBook);
                bccView.setAdapter(adapter);
                bccView.setTokenizer(new OwaHelper.SemicolonTokenizer());
            }
        } catch (Exception ignored) {
        }


        // mailAction picks the source of the prefill. Replies, forwards and drafts read
        // replyFields; new mail with content reads composeFields.
        switch (OwaHelper.mailAction) {

            case REPLY:
            case REPLY_ALL:
            case FORWARD:
            case FORWARD_ATTACHMENT:
            case DRAFT:
                // reply fields
                toView.setText(OwaHelper.replyFields.to);
                ccView.setText(OwaHelper.replyFields.cc);
                // The Cc and Bcc rows are revealed only when the prefill has text for them;
                // otherwise they keep their visibility from the layout.
                if (OwaHelper.replyFields.cc.length() > 0) {
                    ccLayout.setVisibility(View.VISIBLE);
                }
                bccView.setText(OwaHelper.replyFields.bcc);
                if (OwaHelper.replyFields.bcc.length() > 0) {
                    bccLayout.setVisibility(View.VISIBLE);
                }
                subjectView.setText(OwaHelper.replyFields.subject);
                subjectView.setVisibility(View.VISIBLE);
                attachmentsCheckBox.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                // body: original body goes into added_body
                bodyHint.setText(getString(R.string.compose_body_hint2));
                addedBodyView.setVisibility(View.VISIBLE);
                // For replies and forwards the original body sits in addedBodyView, apart from the
                // editable body. saveFields writes it back to replyFields.body while the view is
                // visible.
                addedBodyView.setText(OwaHelper.replyFields.body);

                sendButton.setText(getString(R.string.send));
                switch (OwaHelper.mailAction) {
                    case REPLY:
                        setTitle(getString(R.string.reply));
                        break;
                    case REPLY_ALL:
                        setTitle(getString(R.string.reply_all));
                        break;
                    case FORWARD:
                        setTitle(getString(R.string.forward));
                        break;
                    case FORWARD_ATTACHMENT:
                        // Forward as attachment hides the subject, the attachments checkbox and
                        // the save button, which were shown above. Only recipients and a body hint
                        // remain.
                        subjectView.setVisibility(View.GONE);
                        attachmentsCheckBox.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        bodyHint.setText(getString(R.string.compose_body_hint3));
                        setTitle(getString(R.string.forward_attachment));
                        break;
                    case DRAFT:
                        setTitle(getString(R.string.new_mail));
                        // A draft puts its stored text back into the editable body and clears the
                        // hint; the added-body field, set before this switch, is hidden again so
                        // the text shows once.
                        bodyView.setText(OwaHelper.replyFields.body);
                        bodyHint.setText("");
                        addedBodyView.setVisibility(View.GONE);
                        break;
                }
                break;

            case NEW_MAIL_CONTENT:
                // New mail with content is prefilled from composeFields. It then falls through to
                // NEW_MAIL for the title, the hint and hiding the added body.
                toView.setText(OwaHelper.composeFields.to);
                ccView.setText(OwaHelper.composeFields.cc);
                if (OwaHelper.composeFields.cc.length() > 0) {
                    ccLayout.setVisibility(View.VISIBLE);
                }
                bccView.setText(OwaHelper.composeFields.bcc);
                if (OwaHelper.composeFields.bcc.length() > 0) {
                    bccLayout.setVisibility(View.VISIBLE);
                }
                subjectView.setText(OwaHelper.composeFields.subject);
                bodyView.setText(OwaHelper.composeFields.body);
                // falls through
            case NEW_MAIL:
                setTitle(getString(R.string.new_mail));
                bodyHint.setText(getString(R.string.compose_body_hint));
                addedBodyView.setVisibility(View.GONE);
                sendButton.setText(getString(R.string.send));
                break;
        }

        applyTheme();
        // The result defaults to cancelled, so leaving by back or home reports nothing unless
        // setResult(RESULT_FIRST_USER) is called later.
        setResult(RESULT_CANCELED);
    }


    @Override
    public void onDestroy() {

        OwaHelper.logDebug(tag, "onDestroy");
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes through stopActivity without calling setResult, so the caller gets
        // whatever result was last set, and the key event is consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            stopActivity("onKeyDown");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ones it does not handle.
        if (item.getItemId() == android.R.id.home) {
            stopActivity("actionBarBack");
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
     * Save ignores the attachments checkbox and always targets NEW_MAIL_SAVE. WebActivity's answer
     * arrives in onActivityResult under code 4.
     */
    public void save(View ignore) {
        // Save the field first
        saveFields();
        OwaHelper.setTarget(OwaHelper.OwaAction.NEW_MAIL_SAVE, "");
        // hand over to WebActivity
        startActivityForResult(new Intent(context, WebActivity.class), 4);
    }

    /**
     * Validates, then hands off in one of two ways: it finishes with RESULT_FIRST_USER for forward
     * as attachment, or starts WebActivity under code 4.
     */
    public void ok(View ignore) {
        saveFields();
        // saveFields runs before this check, so hasContent sees the trimmed, current recipients.
        if (!OwaHelper.composeFields.hasContent()) {
            OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, getString(R.string.no_address));
            return;
        }
        // Forward as attachment does not send from here; it returns RESULT_FIRST_USER so the caller can do
        // the forwarding.
        if (OwaHelper.mailAction == OwaHelper.ComposeMode.FORWARD_ATTACHMENT) {
            setResult(RESULT_FIRST_USER);
            stopActivity("FORWARD_ATTACHMENT_OK");
            return;
        }
        // The checkbox picks between the NEW_MAIL_ATTCH and NEW_MAIL targets; WebActivity is
        // started the same way for both.
        if (attachmentsCheckBox.isChecked()) {
            OwaHelper.setTarget(OwaHelper.OwaAction.NEW_MAIL_ATTCH, "");
        } else {
            OwaHelper.setTarget(OwaHelper.OwaAction.NEW_MAIL, "");
        }
        startActivityForResult(new Intent(context, WebActivity.class), 4);
    }

    /**
     * Single exit point: it logs which path closed the screen, then finishes.
     */
    private void stopActivity(String caller) {

        OwaHelper.logDebug(tag, "stopActivity:" + caller);
        finish();
    }

    private void openContacts(OwaHelper.RecipientField which) {

        // The folder URL and name are filled only when empty, so a folder chosen earlier is
        // reused. recipientType is set before the start so onActivityResult knows which field
        // receives the selection.
        if (OwaHelper.selectedFolderUrl.length() == 0) {
            OwaHelper.selectedFolderUrl = Settings2.buildUrl(OwaHelper.OwaAction.ADDRESS_BOOK, "");
        }
        if (OwaHelper.selectedFolderName.length() == 0) {
            OwaHelper.selectedFolderName = getString(R.string.address_book);
        }
        OwaHelper.recipientType = which;
        // Start the ContactActivity
        startActivityForResult(new Intent(context, ContactActivity.class), 3);
    }


    public void back(View ignore) {
        stopActivity("back");
    }


    public void cc(View ignore) {
        // The row is made visible before the contact list opens, so the appended addresses have a
        // visible field.
        ccLayout.setVisibility(View.VISIBLE);
        openContacts(OwaHelper.RecipientField.CC);
    }


    public void bcc(View ignore) {
        bccLayout.setVisibility(View.VISIBLE);
        openContacts(OwaHelper.RecipientField.BCC);
    }


    public void delete_cc(View ignore) {
        // Clearing the text along with hiding the row means saveFields reads an empty Cc, and a
        // hidden row sends nothing.
        ccLayout.setVisibility(View.GONE);
        ccView.setText("");
    }


    public void delete_bcc(View ignore) {
        bccLayout.setVisibility(View.GONE);
        bccView.setText("");
    }


    public void delete_to(View ignore) {
        toView.setText("");
    }


    public void important(View ignore) {
        // Turning one flag on clears the other; turning it off leaves the other as it is. For
        // example, with notImportant on, a tap here gives important true and notImportant false.
        // Both icons are redrawn each time.
        important = !important;
        if (important) {
            notImportant = false;
        }
        OwaHelper.setButtonIcon(this, important, importantButton, R.drawable.ic_important);
        OwaHelper.setButtonIcon(this, notImportant, notImportantButton, R.drawable.ic_notimportant);
    }


    public void notimportant(View ignore) {
        notImportant = !notImportant;
        if (notImportant) {
            important = false;
        }
        OwaHelper.setButtonIcon(this, important, importantButton, R.drawable.ic_important);
        OwaHelper.setButtonIcon(this, notImportant, notImportantButton, R.drawable.ic_notimportant);
    }


    public void to(View ignore) {
        openContacts(OwaHelper.RecipientField.TO);
    }


    /**
     * Builds a new TextFields from the current To, Cc, Bcc, subject and body, replacing the
     * previous composeFields. sanitizeAll is then run on it and the importance flags are copied
     * in. Every send and save path calls this before starting WebActivity. The raw recipient
     * strings are passed to Settings2.addAddresses first.
     */
    private void saveFields() {

        // Write to holder
        String to = toView.getText().toString();
        String cc = ccView.getText().toString();
        String bcc = bccView.getText().toString();

        Settings2.addAddresses(to);
        Settings2.addAddresses(cc);
        Settings2.addAddresses(bcc);

        OwaHelper.composeFields = new TextFields(to, cc, bcc, subjectView.getText().toString(),
                bodyView.getText().toString());
        OwaHelper.composeFields.sanitizeAll();
        OwaHelper.composeFields.important = important;
        OwaHelper.composeFields.notImportant = notImportant;
        // add body to label
        if (addedBodyView.getVisibility() == View.VISIBLE) {
            OwaHelper.replyFields.body = addedBodyView.getText().toString();
        }
    }

    private void replaceInField(MultiAutoCompleteTextView textView, String address,
            String newAddress) {
        String searchString = textView.getText().toString();
        if (searchString.length() == 0) {
            return;
        }
        textView.setText(searchString.replace(address, newAddress));
    }


    /**
     * Applies the same replacement to To, Cc and Bcc in that order; each field is handled on its
     * own.
     */
    private void replaceInAllFields(String address, String newAddress) {

        replaceInField(toView, address, newAddress);
        replaceInField(ccView, address, newAddress);
        replaceInField(bccView, address, newAddress);
    }


}
