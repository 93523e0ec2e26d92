package com.calvinix.nattinatasha.karolg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                continue; // declared, but not part of this build
            }
            Host host = new Host();
            Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClass(app, screen)).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File(dir, screen.getSimpleName() + ".txt").toPath(),
                    texts(root, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * The device's part: binds reach the app's real services, and each started service gets its
     * command, in one process.
     */
    static final class Host {

        final Application app = RuntimeEnvironment.getApplication();

        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

        /** Robolectric lists binds among the started services; these intents only bind. */
        private final List<Intent> binds = new ArrayList<>();

        private int startId;

        Host() {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            this.bindable(AudioService.class, "com.calvinix.nattinatasha.karolg.audio.action.START");
            this.bindable(AudioCacheService.class, (String) null);
        }

        private void bindable(Class<? extends Service> type, String... actions) {
            for (String action : actions) {
                Intent intent = new Intent(action, null, this.app, type);
                this.binds.add(intent);
                shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(this.app, type), this.service(type).onBind(intent));
            }
        }

        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> type) {
            return (T) this.services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
        }

        /** Delivers started services' commands and runs every thread's queued work until all stay quiet. */
        void settle() throws Exception {
            for (int quiet = 0; quiet < 3; ) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                Intent intent = shadowOf(this.app).getNextStartedService();
                if (intent != null && this.binds.stream().anyMatch(intent::filterEquals)) {
                    continue;
                }
                if (intent == null) {
                    quiet++;
                    Thread.sleep(10);
                    continue;
                }
                quiet = 0;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                this.service(type);
                this.services.get(type).withIntent(intent).startCommand(0, ++this.startId);
            }
        }
    }
}
