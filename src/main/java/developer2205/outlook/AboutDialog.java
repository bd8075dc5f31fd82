/*
 * Builds and shows an About dialog entirely in code, as one vertical LinearLayout inside a plain
 * Dialog. The top holds the icon and app version, then text rows for the server version, the
 * caller's CSS info and an e-mail link. Registration rows appear only when OwaHelper.unlocked is
 * true, and the Unlock button only when it is false. Each button runs its action and then
 * dismisses the dialog through the captured final reference. The dialog is shown only if the
 * activity is not already finishing.
 */
package developer2205.outlook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class AboutDialog {

    @SuppressLint("SetTextI18n")
    public static void showAbout(final MainActivity activity, String cssInfo) {
        // Screen density converts the fixed dp sizes below into pixels, e.g. padding 5 * 2.0 = 10
        // px on a density-2.0 screen.
        float scale = activity.getResources().getDisplayMetrics().density;

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getText(R.string.app_about));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Icon + App name & version
        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView image = new ImageView(activity);
        int padding = (int) (5 * scale);
        image.setPadding(padding, padding, padding, padding);
        image.setImageResource(R.drawable.ic_launcher);
        headerLayout.addView(image);
        TextView text = new TextView(activity);
        text.setPadding(padding, (int) (15 * scale), padding, 0);
        text.setText(activity.getString(R.string.about_version) + " " + OwaHelper.getAppVersionName(activity));
        text.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        // The listener sits on the outer vertical layout, not on the header, so a tap anywhere in
        // the dialog body that no child view consumes calls RateHelper.openPlayStore.
        layout.setOnClickListener(new View.OnClickListener() { // rate app
            public void onClick(View v) {
                RateHelper.openPlayStore(activity);
            }
        });
        headerLayout.addView(text);
        layout.addView(headerLayout);

        // OWA version
        text = new TextView(activity);
        text.setPadding(padding, 0, padding, 0);
        // Settings2.selectedAccount must be a valid index into OwaHelper.serverVersions, and that
        // entry must be non-null, or building the dialog throws.
        text.setText("OWA: " + OwaHelper.serverVersions[Settings2.selectedAccount].toString());
        layout.addView(text);

        // CSS info
        text = new TextView(activity);
        text.setPadding(padding, 0, padding, 0);
        text.setText("CSS: " + cssInfo);
        layout.addView(text);

        // Reg
        text = new TextView(activity);
        text.setPadding(padding, 0, padding, 0);
        // The view is always built but added only when unlocked, so locked users never see the
        // registration account.
        text.setText(activity.getString(R.string.about_reg) + ": " + Settings2.unlockAccount);
        if (OwaHelper.unlocked)
            layout.addView(text);

        // RegCode
        text = new TextView(activity);
        text.setPadding(padding, 0, padding, 0);
        text.setText(activity.getString(R.string.about_regcode) + ": " + Settings2.unlockSecret);
        // Tapping the code reopens the unlock dialog so the registration can be changed, and
        // closes this dialog.
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TrialManager.showUnlockDialog(activity.getString(R.string.unlock_app), activity, activity, null);
                dialog.dismiss();
            }
        });
        if (OwaHelper.unlocked)
            layout.addView(text);

        // E-Mail
        text = new TextView(activity);
        text.setPadding(padding, 0, padding, 0);
        text.setText(activity.getString(R.string.about_email));
        text.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        text.setMinHeight((int) (30 * scale));
        // Linkify turns any e-mail address in the string into a tappable mailto link.
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
        layout.addView(text);

        // Share
        Button button = new Button(activity);
        button.setText(activity.getString(R.string.share));
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.button);
        // MATCH_PARENT width makes every button span the dialog, with margins equal to the
        // padding.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                // The message is the share text, a blank line, then the store URL.
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + "\n\n" + "https://play.google.com/store/apps/details?id=developer2205.outlook");
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                    // Dismissed only after the chooser starts; if starting it throws, the dialog
                    // stays open behind the error alert.
                    dialog.dismiss();
                } catch (Exception ex) {
                    // Any exception from starting the chooser leaves the dialog open and shows an
                    // error alert instead.
                    OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, activity.getString(R.string.no_share));
                }
            }
        });
        layout.addView(button);

        // Rate
        button = new Button(activity);
        button.setText(activity.getString(R.string.rate_app));
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.button);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RateHelper.openPlayStore(activity);
                dialog.dismiss();
            }
        });
        layout.addView(button);

        // Unlock
        button = new Button(activity);
        button.setText(activity.getString(R.string.unlock_app));
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.button);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without GET_ACCOUNTS the permission is requested with code 1 and the unlock
                // dialog is not opened here; code 1 identifies the request in the activity's
                // permission-result callback.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
                else
                    TrialManager.showUnlockDialog(activity.getString(R.string.unlock_app), activity, activity, null);
                // Runs in both branches, so the dialog closes whether permission was requested or
                // the unlock dialog was opened.
                dialog.dismiss();
            }
        });
        // This is the inverse of the condition on the registration rows, so a user sees either
        // those rows or this button, never both.
        if (!OwaHelper.unlocked)
            layout.addView(button);

        // Help
        button = new Button(activity);
        button.setText(activity.getString(R.string.help));
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.button);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OwaHelper.showAlert(activity, OwaHelper.AlertType.LONG_INFO, activity.getString(R.string.help_string));
                dialog.dismiss();
            }
        });
        layout.addView(button);

        dialog.setContentView(layout);
        // Skipping show() when the activity is finishing avoids attaching a dialog window to an
        // activity that is going away.
        if (!activity.isFinishing())
            dialog.show();
    }
}
