/*
 * Refreshes every 4x1 widget when it receives its update action. It sets the icon for the unread
 * count and the unread details text, and stamps the current time. Both texts use the color in
 * Settings2.widgetTextColorValue. The result is pushed through WidgetProvider4x1.pushUpdate.
 */
package developer2205.outlook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WidgetReceiver4x1 extends BroadcastReceiver {

    public WidgetReceiver4x1() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action, and for this action it must carry an extras bundle, or
        // the calls below throw; a missing "unread_count" reads as 0.
        if (action.equals("developer2205.outlook.UPDATE_WIDGET_4x1")) {
            Bundle extras = intent.getExtras();
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
            view.setImageViewResource(R.id.widget_icon_4x1, OwaHelper.getWidgetIcon(extras.getInt("unread_count")));
            view.setTextColor(R.id.widget_text_4x1, Settings2.widgetTextColorValue);
            view.setTextViewText(R.id.widget_text_4x1, extras.getString("unread_details"));
            Calendar cal = Calendar.getInstance();
            // Formats the time of this refresh using the device's 12- or 24-hour preference.
            String time = DateFormat.getTimeFormat(context).format(cal.getTime());
            view.setTextColor(R.id.widget_time_4x1, Settings2.widgetTextColorValue);
            view.setTextViewText(R.id.widget_time_4x1, time);
            // The pushed RemoteViews replaces the widget's whole view, so the tap action must be
            // attached again here.
            view.setOnClickPendingIntent(R.id.widget_layout_4x1, OwaHelper.createLauncherIntent(context));
            WidgetProvider4x1.pushUpdate(context.getApplicationContext(), view);
        }
    }
}
