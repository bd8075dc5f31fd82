/*
 * Edits the notification and widget settings that live in static Settings2 fields. onCreate copies
 * the current values into the layout's views and presets the result to RESULT_CANCELED. The sound
 * picker and color picker change only the local soundUri and widgetColor. ok() alone writes every
 * value back to Settings2, sets RESULT_OK and finishes. The home action finishes without writing
 * anything, so the canceled result stands.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationActivity extends Activity {
    private final String logTag = SettingsNotificationActivity.class.getSimpleName();
    /**
     * Holds this activity so anonymous listeners and dialogs can reach it.
     */
    private final Activity activity = this;
    private CheckBox enabledBox, summaryBox, repeatBox, soundBox, vibrateBox, quietBox, noConnectionBox;
    private final CheckBox[] weekdayBoxes = new CheckBox[7];
    private LinearLayout optionsLayout;
    private TextView minutesText;
    private View colorView;
    private Spinner fromSpinner, toSpinner;
    /**
     * Encoded as "" for the default notification sound, the text "null" for no sound, or any other
     * value as a URI string.
     */
    private String soundUri;
    /**
     * Taken from Settings2 when the activity is constructed; it is written back only by ok().
     */
    private int widgetColor = Settings2.widgetTextColorValue;

    public void notification_enabled(View view) {
        // The view argument is ignored, which is why onCreate can call this with null.
        optionsLayout.setVisibility(enabledBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void notification_sound(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        String title = getString(R.string.notification_sound);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        Uri uri;
        // soundUri must be non-null here, since a switch on a null String throws.
        switch (soundUri) {
            case "":
                uri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case "null":
                uri = null;
                break;
            default:
                uri = Uri.parse(soundUri);
                break;
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        // Request code 6 is matched in onActivityResult.
        startActivityForResult(intent, 6);
    }

    public void ok(View view) {
        Settings2.notificationEnabled = enabledBox.isChecked();
        try {
            // Empty or non-numeric input falls back to the default, and the value is clamped
            // afterwards either way.
            Settings2.notificationMin = Integer.parseInt(minutesText.getText().toString());
        } catch (Exception e) {
            Settings2.notificationMin = Settings2.defaultNotifyMin;
        }
        Settings2.clampNotificationMin();
        Settings2.notificationSummary = summaryBox.isChecked();
        Settings2.repeatNotification = repeatBox.isChecked();
        Settings2.playNotificationSound = soundBox.isChecked();
        Settings2.notificationVibrate = vibrateBox.isChecked();
        Settings2.disregardNoConnection = noConnectionBox.isChecked();
        Settings2.notificationSound = soundUri;
        // Spinner positions are stored directly as hours, since the item at position n reads
        // "n:00".
        Settings2.quietFromTime = fromSpinner.getSelectedItemPosition();
        Settings2.quietToTime = toSpinner.getSelectedItemPosition();
        for (int i = 0; i < 7; i++) {
            Settings2.quietDays[i] = weekdayBoxes[i].isChecked();
        }
        Settings2.widgetTextColorValue = widgetColor;
        Settings2.quietDisableCompletely = quietBox.isChecked();
        setResult(RESULT_OK);
        stopActivity("ok");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        OwaHelper.logDebug(logTag, "onActivityResult.requestCode:" + Integer.toString(requestCode) + ",resultCode:" + Integer.toString(resultCode));
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // A null picked URI means the user chose no sound, and is stored as the text "null" to
            // match the encoding that notification_sound reads back.
            Uri newUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            soundUri = (newUri == null) ? "null" : newUri.toString();
            OwaHelper.logDebug(logTag, "notification_sound:" + soundUri);
        }
    }

    @SuppressLint({"InlinedApi", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OwaHelper.logDebug(logTag, "onCreate");
        Settings2.applyTheme(this, true);
        setContentView(R.layout.activity_settings_notification);
        enabledBox = findViewById(R.id.notification_enabled);
        optionsLayout = findViewById(R.id.notification_options);
        minutesText = findViewById(R.id.notification_min);
        summaryBox = findViewById(R.id.notification_summary);
        repeatBox = findViewById(R.id.repeat_notification);
        soundBox = findViewById(R.id.play_notification_sound);
        vibrateBox = findViewById(R.id.notification_vibrate);
        noConnectionBox = findViewById(R.id.no_no_connection);
        colorView = findViewById(R.id.widget_text_color_view);
        quietBox = findViewById(R.id.quiet_disable_completely);
        fromSpinner = findViewById(R.id.from_time);
        toSpinner = findViewById(R.id.to_time);
        weekdayBoxes[0] = findViewById(R.id.weekday0);
        weekdayBoxes[1] = findViewById(R.id.weekday1);
        weekdayBoxes[2] = findViewById(R.id.weekday2);
        weekdayBoxes[3] = findViewById(R.id.weekday3);
        weekdayBoxes[4] = findViewById(R.id.weekday4);
        weekdayBoxes[5] = findViewById(R.id.weekday5);
        weekdayBoxes[6] = findViewById(R.id.weekday6);

        List<String> hours = new ArrayList<>();
        // Produces 25 entries, 0:00 through 24:00, so positions 0..24 are valid hours.
        for (int hour = 0; hour <= 24; hour++)
            hours.add(Integer.toString(hour) + ":00");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hours);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one adapter, so they always offer the same hour list.
        fromSpinner.setAdapter(arrayAdapter);
        fromSpinner.setSelection(Settings2.quietFromTime);
        toSpinner.setAdapter(arrayAdapter);
        toSpinner.setSelection(Settings2.quietToTime);

        enabledBox.setChecked(Settings2.notificationEnabled);
        minutesText.setText(Integer.toString(Settings2.notificationMin));
        summaryBox.setChecked(Settings2.notificationSummary);
        repeatBox.setChecked(Settings2.repeatNotification);
        soundBox.setChecked(Settings2.playNotificationSound);
        vibrateBox.setChecked(Settings2.notificationVibrate);
        noConnectionBox.setChecked(Settings2.disregardNoConnection);
        soundUri = Settings2.notificationSound;
        colorView.setBackgroundColor(widgetColor);
        quietBox.setChecked(Settings2.quietDisableCompletely);
        for (int i = 0; i < 7; i++)
            weekdayBoxes[i].setChecked(Settings2.quietDays[i]);

        // Applies the initial visibility of the options to match the loaded enabled flag.
        notification_enabled(null);
        // Canceled is the default, so leaving by any route other than ok() reports no change.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            stopActivity("actionBarBack");
        // Returns true for every item, so no menu selection reaches other handlers.
        return (true);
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

    public void widget_text_color(View v) {
        ColorPickerDialog.ColorListener listener = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                // Only the local value and the preview change; Settings2 is untouched until ok().
                widgetColor = color;
                colorView.setBackgroundColor(widgetColor);
            }
        };
        Dialog dialog = new ColorPickerDialog(this, getString(R.string.change_color), listener, widgetColor);
        if (!activity.isFinishing())
            dialog.show();
    }

    private void stopActivity(String reason) {
        OwaHelper.logDebug(logTag, "stopActivity:" + reason);
        finish();
    }
}
