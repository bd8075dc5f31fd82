/*
 * Shows a search dialog for messages or contacts and remembers the last text for each kind in two
 * static fields. loadSearch fills those fields from preferences, and saveSearch writes them into
 * an editor the caller must commit. The dialog prefills its field from them. Its buttons update
 * them before calling back into the hosting activity to run or reset the search.
 */
package developer2205.outlook;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class SearchHelper
{
	enum SearchType {MESSAGES, CONTACTS}

	/**
	 * Static, so shared by all dialogs in the process, and null until loadSearch runs.
	 */
	private static String searchText;
	private static String searchContact;

	static void loadSearch(SharedPreferences prefs){
		searchText = prefs.getString("search_text", "");
		searchContact = prefs.getString("search_contact", "");
	}
	
	/**
	 * Only puts the values; committing or applying the editor is left to the caller.
	 */
	static void saveSearch(SharedPreferences.Editor editor){
		editor.putString("search_text", searchText);
		editor.putString("search_contact", searchContact);
	}

	// Search dialog
	public static void showSearchDialog(final Activity activity, final SearchType type) {
		float scale = activity.getResources().getDisplayMetrics().density;

		final Dialog dialog = new Dialog(activity);
		
		// Each type picks its own title here, and its own prefilled text and button label in the
		// matching switch blocks below.
		switch(type) {
			case MESSAGES:
				dialog.setTitle(activity.getText(R.string.menu_search));
				break;
			case CONTACTS:
				dialog.setTitle(activity.getText(R.string.search_contacts));
				break;
		}
		
		LinearLayout linLayout = new LinearLayout(activity);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout editLayout = new RelativeLayout(activity);
		
        final EditText editText = new EditText(activity);
        ImageButton imgDelete = new ImageButton(activity);

		// Image "delete"
		imgDelete.setId(1);
		// Id 1, set just above, lets the text field be anchored left of this button; it only has
		// to be unique inside editLayout.
		RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		imgDelete.setLayoutParams(deleteParams);
		imgDelete.setImageResource(R.drawable.ic_delete);
		imgDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only empties the field; the stored search text stays until one of the
				// buttons is pressed.
				editText.setText("");
			}
		});
        editLayout.addView(imgDelete);
        
        // Text field
        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    editParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    editParams.addRule(RelativeLayout.LEFT_OF, imgDelete.getId());
        editText.setLayoutParams(editParams);
        switch(type) {
	        case MESSAGES:
        		editText.setText(searchText);
        		break;
	        case CONTACTS:
        		editText.setText(searchContact);
        		break;
        }
        editText.setHint(R.string.search_hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        
        editLayout.addView(editText);
        
		linLayout.addView(editLayout);
		
		// Search now
		Button button = new Button(activity); 
		switch(type) {
	        case MESSAGES:
	    		button.setText(activity.getString(R.string.button_search));
	    		break;
	        case CONTACTS:
	    		button.setText(activity.getString(R.string.search_contacts));
	    		break;
        }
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
	        	switch(type) {
			        case MESSAGES:
			    		// The activity must be a MainActivity for MESSAGES and a ContactActivity
			    		// for CONTACTS, or these casts throw ClassCastException.
			    		searchText = editText.getText().toString();
			    		((MainActivity)activity).postSearch(searchText);
			    		break;
			        case CONTACTS:
			    		searchContact = editText.getText().toString();
			    		((ContactActivity)activity).searchContacts(searchContact);
			    		break;
			    }
	        	dialog.dismiss();
			}
		});
        linLayout.addView(button);

		// Clear search
		button = new Button(activity); 
		button.setText(activity.getString(R.string.button_clear_search));
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.button);
		buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
		button.setLayoutParams(buttonParams);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
	        	// Clearing resets the stored text to empty, so the next dialog opens blank, then
	        	// hands over to the activity's own reset method.
	        	switch(type) {
			        case MESSAGES:
			    		searchText = "";
			    		((MainActivity)activity).postFillFolders();
			    		break;
			        case CONTACTS:
			    		searchContact = "";
			    		((ContactActivity)activity).clearSearch();
			    		break;
			    }
				
	        	dialog.dismiss();
			}
		});
		
        linLayout.addView(button);

		dialog.setContentView(linLayout);
		
	    // Skips showing when the activity is finishing.
	    if(!activity.isFinishing())
	    	dialog.show();
	}
}
