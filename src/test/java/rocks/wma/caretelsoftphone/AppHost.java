package rocks.wma.caretelsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.android.providers.contacts.ContactsProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Plays Android's part around the app under Robolectric: the contacts provider, and the service
 * and activities that the app asks to start or stop, kept in one task whose top activity alone
 * is resumed. Intents for other apps (home, the contacts editor) are only recorded.
 */
public class AppHost {
    /** The app's activities, the top one last. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    public final List<Intent> otherApps = new ArrayList<>();
    public ServiceController<PhoneService> service;
    /**
     * When set, the engine's 250 ms timer is stopped as the service starts and tests run the
     * core's loop themselves with iterate(), so that each step is seen.
     */
    public boolean stepCoreByHand = true;

    public AppHost() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the launcher icon and returns the activity that ends up on top. */
    public Activity launch() {
        return launch(LauncherActivity.class);
    }

    /** Opens the activity as Android does for a new task and returns the one that ends up on top. */
    public Activity launch(Class<? extends Activity> cls) {
        app().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
        // The launcher polls for the service every few milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
        return top();
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /**
     * Runs what is due on the main thread and carries out what the app asked of Android, until
     * nothing is left to do.
     */
    public void idle() {
        ShadowApplication shadowApp = shadowOf(app());
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                if (service == null) {
                    service = Robolectric.buildService(PhoneService.class, intent).create();
                    if (stepCoreByHand) {
                        stopEngineTimer();
                    }
                }
                service.startCommand(0, 1);
                busy = true;
            }
            if (shadowApp.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                busy = true;
            }
            intent = shadowApp.getNextStartedActivity();
            if (intent != null) {
                open(intent);
                busy = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(task)) {
                if (c.get().isFinishing()) {
                    close(c);
                    busy = true;
                }
            }
        }
    }

    private static void stopEngineTimer() {
        try {
            Field timer = PhoneEngine.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(PhoneEngine.getInstance())).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // An iteration that the timer posted already is run now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> cls = null;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception notOurs) {
            otherApps.add(intent);
            return;
        }
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        // As on Android, an activity that finishes in onCreate is neither started nor resumed.
        task.add(c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible().topActivityResumed(true));
    }

    private void close(ActivityController<? extends Activity> c) {
        boolean wasTop = c.get() == top();
        if (wasTop) {
            c.pause();
        }
        c.stop().destroy();
        task.remove(c);
        if (wasTop && !task.isEmpty()) {
            task.get(task.size() - 1).restart().resume();
        }
    }

    /** Runs the SIP core's loop the given number of times, as PhoneEngine's timer does. */
    public void iterate(int times) {
        for (int i = 0; i < times; i++) {
            if (PhoneEngine.getLc() != null) {
                PhoneEngine.getLc().iterate();
            }
            idle();
        }
    }

    /** Lets time pass on the main thread, as a user waiting would. */
    public void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    /** Turns the device: the top activity is made again from the state that it saved. */
    public void rotate() {
        task.get(task.size() - 1).recreate();
        idle();
    }

    public void click(int id) {
        top().findViewById(id).performClick();
        idle();
    }

    /** Opens MainActivity's settings button menu and picks the item. */
    public void chooseMenuItem(int id) {
        click(R.id.main_settings);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    /** Gives the core an account that its registrar accepts, through the app's own builder. */
    public void signIn(String user, String domain) throws Exception {
        new LinphonePreferences.AccountBuilder(PhoneEngine.getLc()).setUsername(user).setPassword("secret").setDomain(domain).saveNewAccount();
        iterate(3);
    }

    /** The resource that the view's drawable was made from. */
    public static int drawableOf(View view) {
        Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return shadowOf(d).getCreatedFromResId();
    }

    /** What a user's leaving does: every activity closes and the service stops. */
    public void quit() {
        while (!task.isEmpty()) {
            close(task.get(task.size() - 1));
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
