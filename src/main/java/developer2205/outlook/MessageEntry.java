/*
 * Models one list row with a name, a contact name, an address and extra info, stripping
 * non-breaking spaces from the last three at construction, and builds its Android view.
 * getDisplayName and getInfoHead derive display strings from those fields. createView lays out a
 * row whose colors depend on the selected flag and Settings2. It tags both the row and the
 * checkbox with this entry so the supplied listeners can tell which entry was touched.
 */
package developer2205.outlook;

import android.content.Context;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class MessageEntry {
    final String name;
    final String contactName;
    final String address;
    private final String info;

    /**
     * createView reads this once when building, so a row must be rebuilt before its colors and
     * checkbox reflect a new value.
     */
    Boolean selected = false;

    MessageEntry(String name, String contactName, String address, String info) {
        this.name = name;
        this.contactName = OwaHelper.stripNbsp(contactName);
        this.address = OwaHelper.stripNbsp(address);
        this.info = OwaHelper.stripNbsp(info);
    }

    private boolean hasInfo() {
        return info.length() != 0;
    }

    private boolean hasParentheses() {
        return (contactName.contains("(") || contactName.contains(")"));
    }

    private boolean isNotEmail() {
        return !address.contains("@");
    }

    String getInfoHead() {
        if (!hasInfo())
            return "";

        if (!info.contains("/"))
            return info;

        // Only the part before the first slash is kept: "Sales/North" gives "Sales", and an info
        // starting with a slash gives an empty string.
        return info.split("/")[0];
    }

    /**
     * An empty contact name or one with a parenthesis falls back to the address. An address
     * without "@" shows the name alone. Otherwise the result is the name followed by the address
     * in square brackets.
     */
    String getDisplayName() {
        if (contactName.length() == 0)
            return address;
        else
        if (hasParentheses())
            return address;
        else
        if (isNotEmail())
            return contactName;
        else
            return contactName + " [" + address + "]";
    }

    LinearLayout createView(Context context, Boolean showCheckBox, OnClickListener clickListener, OnLongClickListener longClickListener, OnClickListener checkClickListener, SwipeTouchListener swipeListener) {

        // Density converts dp to pixels: 5 dp at density 2.0 is 10 px.
        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout linMsg = new LinearLayout(context);
        linMsg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linMsg.setOrientation(LinearLayout.VERTICAL);
        
        RelativeLayout relMsg = new RelativeLayout(context);
        relMsg.setPadding((int) (5 * scale), (int) (3 * scale), (int) (5 * scale), (int) (3 * scale)); // Left, Top, Right, Bottom
        
        // These ids only need to be distinct within relMsg, because the RelativeLayout rules below
        // locate siblings by id. They are assigned before any rule reads getId().
        int UID_CHECK = 1;
		int UID_SUBJECT = 2;
		int UID_ADDRESS = 3;
		int UID_INFO = 4;
		
		CheckBox checkMsg = new CheckBox(context);
		TextView txtSubject = new TextView(context);
		TextView txtAddress = new TextView(context);
		TextView txtInfo = new TextView(context);
		checkMsg.setId(UID_CHECK);
		txtSubject.setId(UID_SUBJECT);
		txtAddress.setId(UID_ADDRESS);
		txtInfo.setId(UID_INFO);

		// Checkbox
        checkMsg.setChecked(selected);
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkMsg.setLayoutParams(checkParams);
        checkMsg.setTag(this);
        if (checkClickListener != null)
            checkMsg.setOnClickListener(checkClickListener);
        // The checkbox is always configured but only added when shown. The subject and info anchor
        // to it only in that same case.
        if (showCheckBox)
            relMsg.addView(checkMsg);
        
        // Subject
        txtSubject.setText(contactName);
        RelativeLayout.LayoutParams subjectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        subjectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	    if(showCheckBox)
	        subjectParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
	    else
	        subjectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	    // Keeping the subject left of the address stops a long name from running under the
	    // right-aligned address.
	    subjectParams.addRule(RelativeLayout.LEFT_OF, txtAddress.getId());
        txtSubject.setLayoutParams(subjectParams);
        txtSubject.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        if (selected)
        	txtSubject.setTextColor(Settings2.getSelectedColor());
        else
        	txtSubject.setTextColor(Settings2.getFromColor());
		relMsg.addView(txtSubject);
		
		// Address
        txtAddress.setText(address);
        txtAddress.setPadding((int) (5 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        addressParams.addRule(RelativeLayout.ALIGN_TOP, txtSubject.getId());
        txtAddress.setLayoutParams(addressParams);
        if (selected)
        	txtAddress.setTextColor(Settings2.getSelectedColor());
        else
        	txtAddress.setTextColor(Settings2.getFromColor());
        relMsg.addView(txtAddress);

        // Info
        txtInfo.setText(info);
        txtInfo.setPadding((int) (5 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        if (showCheckBox)
            detailsParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
        else
        	detailsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Info sits on the second line under the subject and is added only when non-empty, so rows
        // without info stay one line high.
        detailsParams.addRule(RelativeLayout.BELOW, txtSubject.getId());
        txtInfo.setLayoutParams(detailsParams);
        // Color precedence is the selected color, then a custom subject color when one is set.
        // Otherwise the TextView keeps its default color.
        if (selected)
			  txtInfo.setTextColor(Settings2.getSelectedColor());
		  else
        if (!Settings2.defaultSubjectColor)
			  txtInfo.setTextColor(Settings2.getSubjectColor());

        if (info.length() > 0)
			  relMsg.addView(txtInfo);

		  // Hintergrundfarbe
		  if (!Settings2.defaultBackgroundColor)
			  relMsg.setBackgroundColor(Settings2.getBackgroundColor());

		  // Click the message
		  relMsg.setTag(this);
		  // The tag set just above lets a shared click or long-click listener recover the touched
		  // entry via getTag().
		  if (clickListener != null)
			  relMsg.setOnClickListener(clickListener);
		  if (longClickListener != null) {
			  relMsg.setLongClickable(true);
			  relMsg.setOnLongClickListener(longClickListener);
		  }
		  if (swipeListener != null) {
			  relMsg.setOnTouchListener(swipeListener);
		  }

		  linMsg.addView(relMsg);

		  // Trennlinie
		  LinearLayout linRule = new LinearLayout(context);
		  // The divider is 1 dp high and drawn in the theme background color below each row.
		  linRule.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * scale)));
		  linRule.setBackgroundColor(Settings2.getThemeBackground());
		  linMsg.addView(linRule);

		  return linMsg;
	  }
}
