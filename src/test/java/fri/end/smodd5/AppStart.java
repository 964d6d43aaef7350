/*
 * Registers every content provider the manifest declares, then follows the chain of screens from
 * the launch intent. Each screen is built through its full lifecycle and its visible texts are
 * printed. Three seconds of main-looper time then pass so that delayed starts can fire, and the
 * next started activity becomes the next screen. The chain ends when a screen starts nothing
 * within that time.
 */
package fri.end.smodd5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, for the README's start command; the test command leaves it
 * out. It opens the launcher activity as Android would, then each activity the app starts, and
 * prints each screen with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Providers are read from the installed package info. Each one is created with its own
        // ProviderInfo, so it answers on its declared authority before any screen needs it.
        for (ProviderInfo provider : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The started intent names its target only by class name, so the class is loaded and
            // checked to be an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, so the decor view holds a
            // laid-out screen with its texts bound.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println(screen.getSimpleName() + ": " + texts);
            // SplashTest shows the splash screen waiting 3000 ms before it moves on, so this much
            // looper time lets such a delayed start happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // This returns null once no further activity was started, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Walks the view tree depth first. Only shown TextViews with non-empty text are collected, so
     * hidden views and blank labels are left out, while TextView subclasses such as buttons count
     * too.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
