/*
 * Home-screen widget provider for the 4x1 layout. On each system update it rebuilds the layout
 * with a tap action from OwaHelper.createLauncherIntent and pushes it. The static pushUpdate is
 * shared with the broadcast receiver that fills in the unread icon, text and time.
 */
package developer2205.outlook;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

@SuppressWarnings("unused")
public class WidgetProvider4x1 extends AppWidgetProvider {

    public WidgetProvider4x1() {

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
        updateViews.setOnClickPendingIntent(R.id.widget_layout_4x1, OwaHelper.createLauncherIntent(context));
        pushUpdate(context, updateViews);
    }

    public static void pushUpdate(Context context, RemoteViews updateViews) {
        // Updating by ComponentName replaces the views of every instance of this provider at once,
        // so the appWidgetIds passed to onUpdate are not needed.
        ComponentName widget = new ComponentName(context, WidgetProvider4x1.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widget, updateViews);
    }
}
