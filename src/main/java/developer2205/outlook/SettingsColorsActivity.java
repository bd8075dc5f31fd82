/*
 * Shows nine colour swatches for one account, each backed by a private int that starts from the
 * Settings2 arrays at index OwaHelper.colorsAccount. Each colour has a picker method and a default
 * method. The picker method opens a ColorPickerDialog seeded with the current value and, on
 * selection, updates both the int and the swatch. The default method sets a fixed colour. Subject
 * and list colours also carry a flag that records whether the default was chosen. These two flags
 * are single global fields in Settings2, shared by all accounts.
 */
package developer2205.outlook;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * Edits the list and icon colours of account OwaHelper.colorsAccount. Changes stay in fields until
 * ok() copies them into Settings2; back or home discards them.
 */
public class SettingsColorsActivity extends Activity {

    private final String logTag = SettingsColorsActivity.class.getSimpleName();

    private View selectedColorView;
    private View unreadColorView;
    private View subjectColorView;
    private View fromColorView;
    private View swipeColorView;
    private View swipeBackColorView;
    private View listColorView;
    private View iconColorView;
    private View iconTextColorView;

    private int selectedColor;
    private int unreadColor;
    private int subjectColor;
    private int fromColor;
    private int swipeColor;
    private int swipeBackColor;
    private int listColor;
    private int iconColor;
    private int iconTextColor;

    /**
     * True when the colour was last set by its default button; any pick from the dialog clears it,
     * even of the same colour.
     */
    private boolean subjectColorDefaultFlag;
    private boolean listColorDefaultFlag;

    /**
     * Same object as this, used for the isFinishing checks before each dialog is shown.
     */
    private final Activity activity = this;

    public void from_color(View view) {
        // Called only when the user picks a colour. Closing the dialog any other way leaves the
        // field and swatch unchanged.
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                fromColor = color;
                fromColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, fromColor);
        // Skips the dialog while the activity is finishing, because its window is going away.
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void from_color_default(View view) {
        // Fixed default. Like every default button, it changes only the field and swatch until
        // ok() runs.
        fromColor = 0xff0081d7;
        fromColorView.setBackgroundColor(fromColor);
    }

    public void icon_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                iconColor = color;
                iconColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, iconColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void icon_color_default(View view) {
        // Fixed default for the icon colour.
        iconColor = 0xffe79816;
        iconColorView.setBackgroundColor(iconColor);
    }

    public void icon_color_text(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                iconTextColor = color;
                iconTextColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, iconTextColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void icon_color_text_default(View view) {
        iconTextColor = Color.WHITE;
        iconTextColorView.setBackgroundColor(iconTextColor);
    }

    public void list_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                listColor = color;
                // Clearing the flag separates an explicit pick from the default. For example,
                // list_color_default gives black with the flag true, while picking black here
                // gives black with the flag false.
                listColorDefaultFlag = false;
                listColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, listColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void list_color_default(View view) {
        listColor = Color.BLACK;
        // Setting the flag is what marks the list colour as the default for Settings2.
        listColorDefaultFlag = true;
        listColorView.setBackgroundColor(listColor);
    }

    /**
     * Writes every colour to the slot of the account that opened this screen. colorsAccount must not
     * change while this screen is open.
     */
    public void ok(View view) {
        // The index is read again at write time, not cached from onCreate.
        Settings2.fromColors[OwaHelper.colorsAccount] = fromColor;
        Settings2.subjectColors[OwaHelper.colorsAccount] = subjectColor;
        Settings2.unreadColors[OwaHelper.colorsAccount] = unreadColor;
        Settings2.selectedColors[OwaHelper.colorsAccount] = selectedColor;
        Settings2.backgroundColors[OwaHelper.colorsAccount] = listColor;
        Settings2.iconColors[OwaHelper.colorsAccount] = iconColor;
        Settings2.iconTextColors[OwaHelper.colorsAccount] = iconTextColor;
        Settings2.swipeTextColors[OwaHelper.colorsAccount] = swipeColor;
        Settings2.swipeBackgroundColors[OwaHelper.colorsAccount] = swipeBackColor;

        // These flags are not indexed by account, so saving one account's colours sets them for
        // every account.
        Settings2.defaultSubjectColor = subjectColorDefaultFlag;
        Settings2.defaultBackgroundColor = listColorDefaultFlag;

        // No result is set; SettingsActivity opens this screen with startActivity and reads no
        // result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OwaHelper.logDebug(logTag, "onCreate");

        // Applied before setContentView so the inflated layout uses the stored theme.
        Settings2.applyTheme(this, true);

        this.setContentView(R.layout.activity_settings_colors);

        // views
        fromColorView = this.findViewById(R.id.from_color_view);
        subjectColorView = this.findViewById(R.id.subject_color_view);
        unreadColorView = this.findViewById(R.id.unread_color_view);
        selectedColorView = this.findViewById(R.id.selected_color_view);
        listColorView = this.findViewById(R.id.list_color_view);
        iconColorView = this.findViewById(R.id.icon_color);
        iconTextColorView = this.findViewById(R.id.icon_color_text);
        swipeColorView = this.findViewById(R.id.swipe_color);
        swipeBackColorView = this.findViewById(R.id.swipe_back_color);

        // colors
        fromColor = Settings2.fromColors[OwaHelper.colorsAccount];
        // All nine reads use the same index. An index outside the arrays throws here, before any
        // swatch is painted.
        subjectColor = Settings2.subjectColors[OwaHelper.colorsAccount];
        unreadColor = Settings2.unreadColors[OwaHelper.colorsAccount];
        selectedColor = Settings2.selectedColors[OwaHelper.colorsAccount];
        listColor = Settings2.backgroundColors[OwaHelper.colorsAccount];
        iconColor = Settings2.iconColors[OwaHelper.colorsAccount];
        iconTextColor = Settings2.iconTextColors[OwaHelper.colorsAccount];
        swipeColor = Settings2.swipeTextColors[OwaHelper.colorsAccount];
        swipeBackColor = Settings2.swipeBackgroundColors[OwaHelper.colorsAccount];

        // default color setting
        subjectColorDefaultFlag = Settings2.defaultSubjectColor;
        // Loaded from the global fields, so the flags may reflect a default chosen while editing
        // another account.
        listColorDefaultFlag = Settings2.defaultBackgroundColor;

        // backgroundcolors of views
        fromColorView.setBackgroundColor(fromColor);
        // Painted only after all fields are loaded, so each swatch matches the value that ok()
        // would save.
        subjectColorView.setBackgroundColor(subjectColor);
        unreadColorView.setBackgroundColor(unreadColor);
        selectedColorView.setBackgroundColor(selectedColor);
        listColorView.setBackgroundColor(listColor);
        iconColorView.setBackgroundColor(iconColor);
        iconTextColorView.setBackgroundColor(iconTextColor);
        swipeColorView.setBackgroundColor(swipeColor);
        swipeBackColorView.setBackgroundColor(swipeBackColor);
    }

    @Override
    public void onDestroy() {
        OwaHelper.logDebug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves without ok(), so nothing is written to Settings2. Returns true for every item,
        // handled or not.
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

    public void selected_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColor = color;
                selectedColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, selectedColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void selected_color_default(View view) {
        // Fixed default for the selected-item colour.
        selectedColor = 0xffff2157;
        selectedColorView.setBackgroundColor(selectedColor);
    }

    public void subject_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                subjectColor = color;
                // As with the list colour, any pick clears the default flag.
                subjectColorDefaultFlag = false;
                subjectColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, subjectColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void subject_color_default(View view) {
        // White with the flag set. Picking white in the dialog instead gives the same colour with
        // the flag cleared.
        subjectColor = Color.WHITE;
        subjectColorDefaultFlag = true;
        subjectColorView.setBackgroundColor(subjectColor);
    }

    public void swipe_back_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                swipeBackColor = color;
                swipeBackColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, swipeBackColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void swipe_back_default(View view) {
        // Fixed default for the swipe background.
        swipeBackColor = Color.BLACK;
        swipeBackColorView.setBackgroundColor(swipeBackColor);
    }

    public void swipe_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                swipeColor = color;
                swipeColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, swipeColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void swipe_color_default(View view) {
        // Fixed default for the swipe text.
        swipeColor = Color.WHITE;
        swipeColorView.setBackgroundColor(swipeColor);
    }

    public void unread_color(View view) {
        final ColorPickerDialog.ColorListener cl = new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(int color) {
                unreadColor = color;
                unreadColorView.setBackgroundColor(color);
            }
        };

        Dialog colorPickerDialog = new ColorPickerDialog(this, this.getString(R.string.change_color), cl, unreadColor);
        if (!activity.isFinishing())
            colorPickerDialog.show();
    }

    public void unread_color_default(View view) {
        // Fixed default for the unread colour.
        unreadColor = 0xffff91d7;
        unreadColorView.setBackgroundColor(unreadColor);
    }

    private void stopActivity(String methodName) {
        OwaHelper.logDebug(logTag, "stopActivity:" + methodName);
        finish();
    }
}
