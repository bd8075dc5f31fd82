/*
 * Runs MainActivity under Robolectric against one stored account whose server defaults to the
 * local address, lets the main looper run for two simulated seconds, then prints the title, the
 * shown buttons, any open dialog and the WebView's last URL. The decor view is then laid out at
 * 480 by 800, drawn into a bitmap that native graphics mode renders as real pixels, and saved as a
 * PNG.
 */
package developer2205.outlook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app: MainActivity in Robolectric with an account on 127.0.0.1; prints the screen and
 * saves it as target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceCrypto.install();
        // The owa.url system property, when given, replaces the default server address.
        Settings2.urls[0] = System.getProperty("owa.url", "http://127.0.0.1:8080/owa/");
        Settings2.usernames[0] = "user";
        Settings2.passwords[0] = "password";
        SharedPreferences.Editor editor = context.getSharedPreferences("developer2205.outlook", Context.MODE_PRIVATE).edit();
        Settings2.saveSettings(context, editor);
        // commit writes synchronously, so the settings are stored before the activity is built
        // below.
        editor.commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup drives the activity through create, start and resume; idling for two seconds then
        // runs the main-looper tasks posted within that simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Title: " + activity.getTitle());
        StringBuilder buttons = new StringBuilder();
        listButtons(activity.getWindow().getDecorView(), buttons);
        System.out.println("Visible buttons:" + buttons);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is reported; a dismissed or absent one prints none.
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        WebView web = activity.findViewById(R.id.web);
        System.out.println("WebView URL: " + shadowOf(web).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed size gives the view tree bounds that match the 480
        // by 800 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and stops at any view isShown reports as not shown, which skips
     * whole hidden subtrees. Buttons print their text and ImageButtons, which are not Button
     * subclasses, print their id's resource name, each as " [name]"; ImageButtons without an id
     * are left out.
     */
    private static void listButtons(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof Button)
            out.append(" [").append(((Button) view).getText()).append(']');
        else if (view instanceof ImageButton && view.getId() != View.NO_ID)
            out.append(" [").append(view.getResources().getResourceEntryName(view.getId())).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                listButtons(((ViewGroup) view).getChildAt(i), out);
    }
}
