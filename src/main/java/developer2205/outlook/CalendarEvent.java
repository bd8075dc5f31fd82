/*
 * Holds the fields of one calendar event and hands them to the device calendar through an insert
 * intent. Callers set beginTime and endTime as epoch milliseconds, which toMillis can compute, and
 * the text fields before calling addToCalendar.
 */
package developer2205.outlook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.Calendar;

class CalendarEvent
{
    private final String tag = CalendarEvent.class.getSimpleName();

    long beginTime;
    long endTime;
    String title;
    String description;
    String location;

    long toMillis(int year, int month, int day, int minuteOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Month is 1-based here but 0-based in Calendar, and minuteOfDay 570 gives hour 9, minute
        // 30. clear() beforehand leaves seconds and milliseconds at zero in the default time zone.
        cal.set(year, month - 1, day, minuteOfDay / 60, minuteOfDay % 60);
        return cal.getTimeInMillis();
    }

    @SuppressLint("InlinedApi")
    void addToCalendar(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        intent.putExtra(Events.TITLE, title);
        intent.putExtra(Events.DESCRIPTION, description);
        intent.putExtra(Events.EVENT_LOCATION, location);
        intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

        // If no activity handles the insert, the error is logged and shown as an alert instead of
        // propagating.
        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            OwaHelper.logDebug(tag, "setCalendar:" + ex.getMessage());
            OwaHelper.showAlert(activity, OwaHelper.AlertType.ERROR, ex.getMessage());
        }
    }
}
