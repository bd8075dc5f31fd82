/*
 * Decides when to ask the user to rate the app and shows that dialog. checkRateDialog counts
 * launches and keeps a start time in private SharedPreferences. Once both thresholds are met, it
 * builds the dialog via showRateDialog, passing the same editor, whose three buttons later write
 * back to those keys. openPlayStore opens the store listing for this package.
 */
package developer2205.outlook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class RateHelper
{
	// Check the RateDialog
	static void checkRateDialog(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE);

		// Either the rate button or the no-remind button sets this flag, which also stops the
		// launch counter from advancing.
		Boolean rateDontShow = prefs.getBoolean("rate_dontshowagain", false);
		
		// Don't show, if the "do not show again" button has been clicked
		if (rateDontShow)
			return;
		
		final SharedPreferences.Editor editor = prefs.edit();
		long rateLaunchCount = prefs.getLong("rate_launch_count", 0);
		rateLaunchCount = rateLaunchCount + 1;
		editor.putLong("rate_launch_count", rateLaunchCount);

		Long rateLaunchDate = prefs.getLong("rate_launch_date", 0);
		// The first call only records the current time. Because rateLaunchDate is still 0 during
		// this call, the dialog cannot appear on it even if the count is already high.
		if (rateLaunchDate == 0)
			editor.putLong("rate_launch_date", System.currentTimeMillis());

		// Show the RateDialog after at least 20 launches
		// and 8 days since the stored launch date
		if (rateLaunchDate != 0 && rateLaunchCount >= 20) {
			// Example: with a date stored on day 0, the 20th call on day 9 shows the dialog. The
			// same call on day 7 does not, and the count keeps growing until the day condition
			// also holds.
			if (System.currentTimeMillis() >= rateLaunchDate + (8 * DateUtils.DAY_IN_MILLIS))
				showRateDialog(activity, editor);
		}

        // apply() runs after showRateDialog returns, saving the new count right away. Button
        // clicks later commit their changes through this same editor.
        editor.apply();
	}

	// Open the Google Play Store
	static void openPlayStore(Activity activity)
	{
		try
		{
			// The market: URI needs an installed store app; without one, startActivity throws and
			// an alert is shown instead.
			Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
		catch (Exception ex)
		{
            OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, activity.getString(R.string.no_google_play));
		}
	}
	
	// Show dialog
	private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(activity.getString(R.string.app_rate));
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout linTop = new LinearLayout(activity);
		linTop.setOrientation(LinearLayout.HORIZONTAL);
		float scale = activity.getResources().getDisplayMetrics().density;
		
		ImageView image = new ImageView(activity);
		image.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
		image.setImageResource(R.drawable.ic_launcher);
		linTop.addView(image);
		
		TextView tv = new TextView(activity);
		tv.setText(activity.getString(R.string.rate_text1) + " '" + activity.getString(R.string.app_name) + "' " + activity.getString(R.string.rate_text2));
		tv.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
		linTop.addView(tv);
		
		layout.addView(linTop);

		// Rate it now
		Button button = new Button(activity); 
		button.setText(activity.getString(R.string.rate));
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Rating also stops all future prompts.
				RateHelper.openPlayStore(activity);
				if (editor != null) {
					editor.putBoolean("rate_dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
        layout.addView(button);

		// Remind later
		button = new Button(activity); 
		button.setText(activity.getString(R.string.rate_remind));
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.button);
		buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// Remind later restarts both thresholds: another 20 launches and 8 days from
					// now.
					editor.putLong("rate_launch_count", 0);
					editor.putLong("rate_launch_date", System.currentTimeMillis());
					editor.commit();
				}
				dialog.dismiss();
			}
		});
        layout.addView(button);

		// Do not remember
		button = new Button(activity); 
		button.setText(activity.getString(R.string.rate_noremind));
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.button);
		buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale)); //left,top,right,bottom
        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("rate_dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
        layout.addView(button);

		dialog.setContentView(layout);
		
	    // No dialog is shown for a finishing activity, whose window is going away.
	    if(!activity.isFinishing())
	    	dialog.show();
	}
}
