/*
 * Runs the app once under Robolectric and prints what it shows. main runs the start test through
 * JUnitCore so the class can be launched as a program; it prints each failure trace and exits with
 * 0 on success and 1 otherwise. start serves stubs/data from a StandInServer and points the
 * server_url preference at that server before MainActivity is built. It then pumps the main looper
 * and walks first the Android view tree, then the app stage's display tree.
 */
package yo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.pixi.Container;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.TextField;
import standin.StandInServer;
import yo.activity.MainActivity;

/**
 * Starts the app under Robolectric against the stand-in server (stubs/data) on this machine and
 * prints what its screen shows: the views' texts and the stage's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), 0).start();
        // commit stores the preference synchronously, so it is in place before the activity is
        // built on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_url", server.getBaseUrl()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the server's answers arrive
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(activity.getWindow().getDecorView());
        // getApp can still be null, as it is when onboarding ends without a home. The stage is
        // printed only when an app exists.
        if (activity.getApp() != null) print(activity.getApp().getView().getStage(), "");
        server.stop();
    }

    /**
     * Prints the text of each visible, non-empty TextView depth-first. An invisible or gone view
     * hides its whole subtree, since the recursion stops there.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Prints visible display objects that have a name or are TextFields, indented two more spaces
     * per level. An invisible object skips its children too, while an unnamed container is not
     * printed but is still walked.
     */
    private static void print(DisplayObject object, String indent) {
        if (!object.isVisible()) return;
        String text = object instanceof TextField ? ((TextField) object).getText() : null;
        if (object.name != null || text != null) {
            System.out.println(indent + object.getClass().getSimpleName() + (object.name != null ? " " + object.name : "") + (text != null ? ": " + text : ""));
        }
        if (object instanceof Container) {
            for (DisplayObject child : ((Container) object).getChildren()) print(child, indent + "  ");
        }
    }
}
