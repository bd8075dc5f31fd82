/*
 * Callback contract for views: four separate click callbacks plus a touch callback returning a
 * boolean.
 */
package developer2205.outlook;

import android.view.MotionEvent;
import android.view.View;

interface ViewEventListener {
    void onPrimaryClick(View view);

    void onSecondaryClick(View view);

    void onTertiaryClick(View view);

    void onQuaternaryClick(View view);

    boolean onTouch(View view, MotionEvent motionEvent);
}
