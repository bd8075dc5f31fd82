/*
 * Tracks first-launch and trial-start times in private preferences and builds the unlock prompt in
 * code. checkTrialPeriod stores launch_date and trial_date on the first run and shows the unlock
 * dialog once 48 hours have passed since launch_date. It also sets the shared
 * OwaHelper.trialActive flag for seven days after trial_date. showUnlockDialog offers a
 * code-request button when exactly one account name is found, and a manual unlock button only when
 * a MainActivity is given. Passing an editor makes it reset launch_date, so the prompt comes back
 * 48 hours later.
 */
package developer2205.outlook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class TrialManager {
    /**
     * checks whether the trial period is still active, and prompts the user to unlock
     * the app once the launch date lies more than two days back
     *
     * @param activity The valid instance of the MainActivity class is required here, because
     *                 it is passed on to the unlock dialog.
     */
    static void checkTrialPeriod(final MainActivity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(
                "developer2205.outlook", Context.MODE_PRIVATE);
        // One editor handles both first-run writes and is passed to showUnlockDialog, which
        // commits the launch_date reset through it.
        final SharedPreferences.Editor editor = prefs.edit();
        Long remaining;
        remaining = prefs.getLong("launch_date", 0);
        // Zero means no date is stored yet, that is, the first run. The current time is saved, but
        // remaining stays 0, so the dialog check below is skipped on this run.
        if (remaining == 0) {
            editor.putLong("launch_date", System.currentTimeMillis());
            editor.apply();
        }
        // 48 * 3600000 is 172,800,000 ms, or 48 hours, which still fits in an int before it is
        // added to the Long. For a launch at time t, the first check at or after t + 172,800,000
        // shows the prompt.
        if (remaining != 0 && System.currentTimeMillis() >= remaining + 48 * 3600000) {
            showUnlockDialog(activity.getString(R.string.unlock_app), activity, activity, editor);
        }

        remaining = prefs.getLong("trial_date", 0);
        if (remaining == 0) {
            editor.putLong("trial_date", System.currentTimeMillis());
            editor.apply();
        }
        // The flag defaults to active, so a run with no stored trial date counts as inside the
        // trial.
        OwaHelper.trialActive = true;
        if (remaining != 0) {
            // 7 * 24 * 3600000 is 604,800,000 ms, seven days after the stored trial start. Nothing
            // here rewrites trial_date, unlike launch_date.
            OwaHelper.trialActive = System.currentTimeMillis() < remaining + 7 * 24 * 3600000;
        }
    }

    /**
     * shows a dialog, asking the user to unlock this app
     *
     * @param title        the dialog title
     * @param activity     valid instance of Activity
     * @param mainActivity may be null; if set, a manual unlock button is shown that opens
     *                     the account picker by using its postAccountPicker method.
     * @param editor       the editor (if available) for resetting the launch date before the
     *                     dialog is shown.
     */
    public static void showUnlockDialog(String title, final Activity activity,
                                        final MainActivity mainActivity,
                                        SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(title);
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout logoLayout = new LinearLayout(activity);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        float density = activity.getResources().getDisplayMetrics().density;
        ImageView logo = new ImageView(activity);
        // Converts 5 dp to pixels for every padding and margin below; at density 2.0 this gives 10
        // px.
        int px = (int) (density * 5.0F);
        logo.setPadding(px, px, px, px);
        logo.setImageResource(R.drawable.ic_launcher);
        logoLayout.addView(logo);
        TextView textView = new TextView(activity);
        textView.setPadding(px, px, px, px);
        // The text variant depends on whether the manual unlock button, which needs mainActivity,
        // will be added.
        if (mainActivity == null) {
            textView.setText(activity.getString(R.string.unlock_text12));
        } else {
            textView.setText(activity.getString(R.string.unlock_text11));
        }
        logoLayout.addView(textView);
        mainLayout.addView(logoLayout);
        TextView okText = new TextView(activity);
        okText.setPadding(px, px, px, px);
        okText.setText(activity.getString(R.string.unlock_text2));
        // The extra instruction text is shown only while OwaHelper.unlocked is false.
        if (!OwaHelper.unlocked) {
            mainLayout.addView(okText);
        }

        List<String> possibleEmails = new ArrayList<>();
        Pattern mailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccounts();
        // The first pass keeps only Google accounts whose names match the e-mail pattern.
        for (Account account : accounts) {
            if (mailPattern.matcher(account.name).matches() && account.type.equalsIgnoreCase("com.google"))
                possibleEmails.add(account.name);
        }
        // If no Google e-mail account matched, every account name is taken, whatever its type or
        // format.
        if (possibleEmails.size() == 0) {
            for (Account account : accounts) {
                possibleEmails.add(account.name);
            }
        }
        // The last fallback is the first configured username, used only when it is non-empty.
        if (possibleEmails.size() == 0 && Settings2.usernames[0].length() != 0) {
            possibleEmails.add(Settings2.usernames[0]);
        }
        // The request button appears only when exactly one candidate remains; with none or
        // several, only the manual option is offered.
        if (possibleEmails.size() == 1) {
            final String email = possibleEmails.get(0);
            Button clickHereButton = new Button(activity);
            clickHereButton.setText(activity.getString(R.string.request_code));
            clickHereButton.setPadding(px, px, px, px);
            clickHereButton.setTextColor(Color.WHITE);
            clickHereButton.setBackgroundResource(R.drawable.button);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(px, px, px, px);
            clickHereButton.setLayoutParams(buttonLayoutParams);
            clickHereButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is URL-encoded before it is appended as the email query
                    // parameter.
                    OwaHelper.openUrl(activity, (activity.getString(R.string.url_request_code) + "/?email="
                            + OwaHelper.encodeUrlComponent(email)));
                    dialog.dismiss();
                }
            });
            mainLayout.addView(clickHereButton);
        }
        Button manualButton = new Button(activity);
        manualButton.setText(activity.getString(R.string.manual_unlock));
        manualButton.setPadding(px, px, px, px);
        manualButton.setTextColor(Color.WHITE);
        manualButton.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams manualButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        manualButtonParams.setMargins(px, px, px, px);
        manualButton.setLayoutParams(manualButtonParams);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.postAccountPicker(true);
                dialog.dismiss();
            }
        });
        // The listener above dereferences mainActivity, so the button is added only when one was
        // given.
        if (mainActivity != null) {
            mainLayout.addView(manualButton);
        }

        // Resetting launch_date restarts the 48-hour countdown in checkTrialPeriod; commit writes
        // synchronously before the dialog appears.
        if (editor != null) {
            editor.putLong("launch_date", System.currentTimeMillis());
            editor.commit();
        }

        dialog.setContentView(mainLayout);
        // A finishing activity gets no dialog, so no window is attached to an activity that is
        // closing.
        if (!activity.isFinishing()) dialog.show();
    }
}
