/*
 * Turns the cell contents of one message-list row into flags and builds a two-line Android view
 * for it. The constructor reduces the raw strings to booleans and a MessageStatus by substring
 * checks, and getStatusIcon maps that status to a drawable. createView puts subject and sender on
 * the top line. The bottom line holds the checkbox, importance icon, status icon, date, size and
 * attachment icon. Row and checkbox are tagged with this entry so the listeners passed in can
 * identify it.
 */
package developer2205.outlook;

import android.content.Context;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ThreadEntry
{
    /**
     * MSG_NO means no status icon; each other value maps to one drawable in getStatusIcon.
     */
    private enum MessageStatus {MSG_NO, MSG_RD, MSG_UNRD, MSG_RPL, MSG_FWD}

    final String name;
    /**
     * True when the read class contains "bold"; createView then uses the unread color for subject
     * and sender.
     */
    Boolean bold;
    private final String subject;
    private final String date;
    private final String sender;
    private final String size;
    private Boolean hasAttachment;
    private Boolean hasIhIcon;
    private Boolean hasIlIcon;
    private MessageStatus status;

    /**
     * Read by createView only when building: the checkbox state and the selected colors come from
     * it at that moment.
     */
    Boolean selected;

    /**
     * readclass, attachmentCell, imgclass and importanceCell are dereferenced and must be
     * non-null, and an empty string leaves the matching flag false. The sender is stored as given,
     * unlike subject, date and size.
     */
    ThreadEntry(String name, String readclass, String subject, String date, String from, String size, String attachmentCell, String imgclass, String importanceCell) {
		selected = false;

        this.name = name;
        bold = false; 
        if (readclass.length() > 0)
            bold = readclass.contains("bold");
        this.subject = OwaHelper.stripNbsp(subject);
        this.date = OwaHelper.stripNbsp(date);
        this.sender = from;
        this.size = OwaHelper.stripNbsp(size);
        hasAttachment = false;
        if (attachmentCell.length() > 0)
            hasAttachment = attachmentCell.contains("img");
        hasIhIcon = false;
        if (importanceCell.length() > 0)
            hasIhIcon = importanceCell.contains("ih.gif");
        hasIlIcon = false;
        if (importanceCell.length() > 0)
            hasIlIcon = importanceCell.contains("il.gif");
        status = MessageStatus.MSG_NO;
        // These checks run in order, and a later match overwrites an earlier one: "msg-rd msg-fwd"
        // ends as MSG_FWD. "msg-unrd" does not contain "msg-rd", so unread is not also matched as
        // read.
        if (imgclass.contains("msg-rd")) status = MessageStatus.MSG_RD;
        if (imgclass.contains("msg-unrd")) status = MessageStatus.MSG_UNRD;
        if (imgclass.contains("msg-rpl")) status = MessageStatus.MSG_RPL;
        if (imgclass.contains("msg-fwd")) status = MessageStatus.MSG_FWD;
    }

    /**
     * Returns 0 for MSG_NO, but createView only calls this for the other statuses. The default
     * branch gives the switch a return on every path.
     */
    private int getStatusIcon() {
        switch (status) {
            case MSG_NO:
                return 0;
            case MSG_RD:
                return R.drawable.msgrd;
            case MSG_UNRD:
                return R.drawable.msgunrd;
            case MSG_RPL:
                return R.drawable.msgrpl;
            case MSG_FWD:
                return R.drawable.msgfwd;
            default:
                return 0;
        }
    }

    LinearLayout createView(Context context, Boolean showCheckBox, OnClickListener clickListener, OnLongClickListener longClickListener, OnClickListener checkClickListener, SwipeTouchListener swipeListener) {
        // Density converts dp to pixels: 3 dp at density 1.5 is 4.5, cut to 4 px by the int cast.
        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout linMsg = new LinearLayout(context);
        linMsg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linMsg.setOrientation(LinearLayout.VERTICAL);
        
        RelativeLayout relMsg = new RelativeLayout(context);
        relMsg.setPadding((int) (5 * scale), (int) (3 * scale), (int) (5 * scale), (int) (3 * scale)); // Left, Top, Right, Bottom
        
        // The ids are arbitrary but must be distinct within relMsg, since the layout rules find
        // siblings by id. They are assigned before any rule calls getId().
        int UID_CHECK = 1;
  		int UID_SUBJECT = 4;
  		int UID_DATE = 6;
  		int UID_FROM = 2;
  		int UID_SIZE = 3;
        int UID_ATTACH = 5;
        int UID_STATUS = 7;
        int UID_ICON = 8;

  		CheckBox checkMsg = new CheckBox(context);
  		TextView txtSubject = new TextView(context);
  		TextView txtDate = new TextView(context);
  		TextView txtSender = new TextView(context);
  		TextView txtSize = new TextView(context);
        ImageView imgAttach = new ImageView(context);
        ImageView imgStatus = new ImageView(context);
        ImageView imgIcon = new ImageView(context);
  		checkMsg.setId(UID_CHECK);
  		txtSubject.setId(UID_SUBJECT);
  		txtDate.setId(UID_DATE);
  		txtSender.setId(UID_FROM);
  		txtSize.setId(UID_SIZE);
        imgAttach.setId(UID_ATTACH);
        imgStatus.setId(UID_STATUS);
        imgIcon.setId(UID_ICON);

		// Checkbox
        checkMsg.setChecked(selected);
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkMsg.setLayoutParams(checkParams);
        checkMsg.setTag(this);
        checkMsg.setOnClickListener(checkClickListener);
        if (showCheckBox)
            relMsg.addView(checkMsg);
        
        // Subject
        txtSubject.setText(subject);
        RelativeLayout.LayoutParams subjectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        subjectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        if (showCheckBox)
            subjectParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
        else
            subjectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Anchoring the subject left of the sender keeps a long subject from running under the
        // right-aligned sender.
        subjectParams.addRule(RelativeLayout.LEFT_OF, txtSender.getId());
        txtSubject.setLayoutParams(subjectParams);
        txtSubject.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // Color precedence for subject and sender is the selected color, then the unread color for
        // bold rows, else the normal from color.
        if (selected)
        	txtSubject.setTextColor(Settings2.getSelectedColor());
        else
        	txtSubject.setTextColor((bold ? Settings2.getUnreadColor() : Settings2.getFromColor()));
		relMsg.addView(txtSubject);
		
		// Date
        txtDate.setText(date);
        txtDate.setPadding((int) (5 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        dateParams.addRule(RelativeLayout.LEFT_OF, txtSize.getId());
        // The date's left anchor follows the rightmost left-side item actually added: status icon,
        // else importance icon, else checkbox, else the parent edge. Example: no status, an ih
        // icon and a checkbox put the date right of the icon.
        if (status != MessageStatus.MSG_NO)
            dateParams.addRule(RelativeLayout.RIGHT_OF, imgStatus.getId());
        else
        if (hasIhIcon || hasIlIcon)
            dateParams.addRule(RelativeLayout.RIGHT_OF, imgIcon.getId());
        else
        if (showCheckBox)
            dateParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
        else
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Being below the subject and left of the size keeps the date on the second line, between
        // the left icons and the size.
        dateParams.addRule(RelativeLayout.BELOW, txtSubject.getId());
        txtDate.setLayoutParams(dateParams);
        // Date color is the selected color, then the custom subject color when one is set;
        // otherwise the TextView default stays. Size follows the same rule.
        if (selected)
        	txtDate.setTextColor(Settings2.getSelectedColor());
        else
        if (!Settings2.defaultSubjectColor)
        	txtDate.setTextColor(Settings2.getSubjectColor());
        relMsg.addView(txtDate);

        // Sender
        txtSender.setText(sender);
        txtSender.setPadding((int) (5 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams senderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        senderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        senderParams.addRule(RelativeLayout.ALIGN_TOP, txtSubject.getId());
        txtSender.setLayoutParams(senderParams);
        if (selected)
        	txtSender.setTextColor(Settings2.getSelectedColor());
        else
        	txtSender.setTextColor((bold ? Settings2.getUnreadColor() : Settings2.getFromColor()));
        relMsg.addView(txtSender);

        // Size
        txtSize.setText(size);
        txtSize.setPadding((int) (5 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Size sits left of the attachment icon only when that icon is added, otherwise at the
        // right edge, so no gap is left for an absent icon.
        if (hasAttachment)
            sizeParams.addRule(RelativeLayout.LEFT_OF, imgAttach.getId());
        else
            sizeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        sizeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        txtSize.setLayoutParams(sizeParams);
        if (selected)
            txtSize.setTextColor(Settings2.getSelectedColor());
        else
        if (!Settings2.defaultSubjectColor)
      		txtSize.setTextColor(Settings2.getSubjectColor());
        relMsg.addView(txtSize);

        // Attachment
        imgAttach.setImageResource(R.drawable.attachment);
        imgAttach.setPadding((int) (3 * scale), 0, 0, 0);
        RelativeLayout.LayoutParams attachParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        attachParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        attachParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imgAttach.setLayoutParams(attachParams);
        // The attachment icon is always set up but added only when the row has one, the same
        // condition the size anchor tests.
        if (hasAttachment)
  		  relMsg.addView(imgAttach);

        // Status
        if (status != MessageStatus.MSG_NO) {
            imgStatus.setImageResource(getStatusIcon());
            RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Status goes right of the importance icon when one is shown, else right of the
            // checkbox or the parent edge, mirroring the date chain.
            if (hasIhIcon || hasIlIcon)
                statusParams.addRule(RelativeLayout.RIGHT_OF, imgIcon.getId());
            else
            if (showCheckBox)
                statusParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
            else
                statusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            statusParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            imgStatus.setLayoutParams(statusParams);
            relMsg.addView(imgStatus);
        }

        // State images
        if (hasIhIcon)
            imgIcon.setImageResource(R.drawable.ih);
        // When both flags are set, this later call replaces the ih image, so il is shown.
        if (hasIlIcon)
            imgIcon.setImageResource(R.drawable.il);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (showCheckBox)
            imageParams.addRule(RelativeLayout.RIGHT_OF, checkMsg.getId());
        else
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imgIcon.setLayoutParams(imageParams);
        // Added only when one of the two flags is set, which is the same condition the date and
        // status anchors test.
        if (hasIhIcon || hasIlIcon)
            relMsg.addView(imgIcon);

        // Background color
        if (!Settings2.defaultBackgroundColor)
        	relMsg.setBackgroundColor(Settings2.getBackgroundColor());
        
        // Click the message
        relMsg.setTag(this);
        // With the tag set just above, shared click and long-click listeners can recover this
        // entry through getTag().
        relMsg.setOnClickListener(clickListener);
        relMsg.setLongClickable(true);
        relMsg.setOnLongClickListener(longClickListener);
        // A null swipe listener leaves the row's touch handling unchanged.
        if (swipeListener != null) {
            relMsg.setOnTouchListener(swipeListener);
        }

        linMsg.addView(relMsg);

        // Trennlinie
        LinearLayout linRule = new LinearLayout(context);
        // A 1 dp divider in the theme background color closes each row.
        linRule.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * scale)));
        linRule.setBackgroundColor(Settings2.getThemeBackground());
        linMsg.addView(linRule);

        return linMsg;
	}
}
