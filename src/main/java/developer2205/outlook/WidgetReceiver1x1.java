/*
 * Refreshes the 1x1 widget when it receives its update action. It sets the icon for the broadcast
 * unread count and pushes the result through WidgetProvider1x1.pushUpdate.
 */
package developer2205.outlook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetReceiver1x1 extends BroadcastReceiver {

    public WidgetReceiver1x1() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action, and for this action it must carry an extras bundle, or
        // the calls below throw; a missing "unread_count" reads as 0.
        if (action.equals("developer2205.outlook.UPDATE_WIDGET_1x1")) {
            Bundle extras = intent.getExtras();
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
            view.setImageViewResource(R.id.widget_icon_1x1, OwaHelper.getWidgetIcon(extras.getInt("unread_count")));
            // The pushed RemoteViews replaces the widget's whole view, so the tap action must be
            // attached again here.
            view.setOnClickPendingIntent(R.id.widget_layout_1x1, OwaHelper.createLauncherIntent(context));
            WidgetProvider1x1.pushUpdate(context.getApplicationContext(), view);
        }
    }
}
