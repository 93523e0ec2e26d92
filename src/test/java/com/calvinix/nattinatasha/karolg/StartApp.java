/*
 * Lists this package's launcher activities, starts each through a fresh Host, draws its decor view
 * into a bitmap with native graphics, and writes a PNG and a text dump per screen. Host plays the
 * device: its constructor makes AsyncTasks run inline and wires binds to real service instances,
 * and settle then idles every looper and delivers each started service's command until nothing new
 * appears for three passes. ManagedDialogs sends the Activity dialog calls to the platform's own
 * code. A Host must be built before its screen starts, so the binds already resolve, and closed
 * before the next screen, so no screen sees another's services.
 */
package com.calvinix.nattinatasha.karolg;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

/**
 * Starts each launcher screen of the manifest as the device would, lets it settle, and writes
 * what it shows to target/screens: a PNG screenshot and its texts. Run with
 * {@code mvn -q -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startEachLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws ClassCastException if a launcher entry is not an Activity.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Host host = new Host();
            // The copy keeps the launcher action and category and adds the component, so the
            // screen gets the intent a launcher would send.
            Activity activity = host.start(screen, new Intent(launcher).setClass(app, screen)).get();
            View root = activity.getWindow().getDecorView();
            // Uses the size the decor view got from setup; createBitmap throws if either side is
            // zero.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
                // PNG is lossless, so the quality value of 100 is ignored.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File(dir, screen.getSimpleName() + ".txt").toPath(),
                    texts(root, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8));
            host.close();
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        // isShown is false if the view or any ancestor is hidden, so text on hidden panels is left
        // out; Buttons and EditTexts are TextViews and are included.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order after their parent, so the lines follow the view tree
            // depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Robolectric's own showDialog prepares a dialog only once and keeps it out of the saved
     * state; this lets the platform's managed dialogs run as on a device. robolectric.properties
     * gives it to every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        /**
         * Robolectric injects the Activity this shadow belongs to.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Goes through Direct so the platform's showDialog runs; the other dialog methods
            // below are forwarded the same way.
            return reflector(Direct.class, this.real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, this.real).removeDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, this.real).dismissDialog(id);
        }

        /**
         * A Direct method calls the real, unshadowed implementation; calling the method on real
         * directly would land back in this shadow.
         */
        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);
        }
    }

    /**
     * The device's part: binds reach the app's real services, and each started service gets its
     * command, in one process.
     */
    static final class Host {

        final Application app = RuntimeEnvironment.getApplication();

        /**
         * One controller per service class, shared by binds and start commands, so both reach the
         * same instance.
         */
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

        /** Robolectric lists binds among the started services; these intents only bind. */
        private final List<Intent> binds = new ArrayList<>();

        private final List<ActivityController<?>> screens = new ArrayList<>();

        /**
         * Increases with each command delivered, so the first start id is 1.
         */
        private int startId;

        Host() {
            // AsyncTask work then runs inline on the thread that executes it; this must happen
            // before any screen starts a task.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            this.bindable(AudioService.class, "com.calvinix.nattinatasha.karolg.audio.action.START");
            // The cast makes the varargs a one-element array holding null rather than a null
            // array, so one bind intent with no action is registered.
            this.bindable(AudioCacheService.class, (String) null);
        }

        private void bindable(Class<? extends Service> type, String... actions) {
            for (String action : actions) {
                Intent intent = new Intent(action, null, this.app, type);
                this.binds.add(intent);
                // onBind runs once here on the created service, and every bindService with an
                // equal intent receives that binder.
                shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(this.app, type), this.service(type).onBind(intent));
            }
        }

        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> type) {
            // computeIfAbsent builds and creates each service at most once per Host.
            return (T) this.services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
        }

        /** Starts the screen as the launcher does and lets it settle. */
        <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
            // setup runs create, start, postCreate, resume and makes the window visible before
            // settling.
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            this.screens.add(screen);
            this.settle();
            return screen;
        }

        /** Ends its screens and services, and their receivers and cache in the process-wide statics. */
        void close() {
            this.screens.forEach(ActivityController::close);
            this.services.values().forEach(ServiceController::destroy);
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        /** Delivers started services' commands and runs every thread's queued work until all stay quiet. */
        void settle() throws Exception {
            // The loop ends only after three passes in a row with no pending start; each quiet
            // pass sleeps 10 ms so other threads can post work, and any delivered command resets
            // the count.
            for (int quiet = 0; quiet < 3; ) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                Intent intent = shadowOf(this.app).getNextStartedService();
                if (intent != null && this.binds.stream().anyMatch(intent::filterEquals)) {
                    // Bind intents are skipped without counting as quiet, so the queue is drained
                    // before the next quiet check.
                    continue;
                }
                if (intent == null) {
                    quiet++;
                    Thread.sleep(10);
                    continue;
                }
                quiet = 0;
                // The command goes to the class named in the intent's component; an intent without
                // a component would throw here.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                this.service(type);
                // withIntent gives the service this intent for its onStartCommand.
                this.services.get(type).withIntent(intent).startCommand(0, ++this.startId);
            }
        }
    }
}
