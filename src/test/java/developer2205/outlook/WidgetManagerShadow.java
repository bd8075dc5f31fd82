package developer2205.outlook;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager updates widgets by id only; a device also updates every widget of
 * a provider, which is how the widget receivers push their views.
 */
@Implements(AppWidgetManager.class)
public class WidgetManagerShadow extends ShadowAppWidgetManager {
    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Updates every widget id bound to the provider through the by-id path; a provider with no
        // widgets gives no ids and changes nothing.
        updateAppWidget(manager.getAppWidgetIds(provider), views);
    }
}
