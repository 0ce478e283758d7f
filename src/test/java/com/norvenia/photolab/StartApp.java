package com.norvenia.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * Starts the app on its host the way the system does: Robolectric creates the application from the
 * manifest, then this opens the launcher activity (no argument), a link as a VIEW intent, or an image
 * file shared to the app (SEND), each routed by the manifest. The stand-in server runs meanwhile.
 * It lets the main looper run, prints the view tree of the screen that is shown and writes a PNG of it
 * to target/screenshots/start.png.
 *
 * <pre>
 * mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:exec -Dexec.executable=java \
 *     -Dexec.classpathScope=test -Dexec.args="--add-exports java.base/jdk.internal.access=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED -cp %classpath com.norvenia.photolab.StartApp [LINK|IMAGE]"
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StandInServer server = new StandInServer().start(0);
        TestHost.pointAt(server);
        if (args.length > 0) System.setProperty("start.arg", args[0]);
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        server.stop();
        System.out.println(result.wasSuccessful() ? "app ran" : "app run FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        installedFromStore();
        Activity activity = open(startIntent(System.getProperty("start.arg", "")));
        // follow the app's screens that the first one opens (a link is routed on to its screen)
        for (int hop = 0; hop < 5; hop++) {
            Intent next = screenOnTop();
            if (next == null) break;
            activity = open(next);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder tree = new StringBuilder();
        dump(root, 0, tree);
        System.out.println("screen: " + activity.getClass().getName() + "\n" + tree);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The device's part: the app is installed from the store and signed, as on a phone, which has been up for a while. */
    public static void installedFromStore() {
        TestHost.installedFromStore(RuntimeEnvironment.getApplication());
    }

    private static Intent startIntent(String arg) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (arg.contains("://")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(packageName);
        }
        if (!arg.isEmpty()) {
            File image = new File(arg).getAbsoluteFile();
            String extension = MimeTypeMap.getFileExtensionFromUrl(image.getName());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new Intent(Intent.ACTION_SEND).setType(type != null ? type : "image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)).setPackage(packageName);
        }
        return pm.getLaunchIntentForPackage(packageName);
    }

    /**
     * Of the screens started since the last look, the one on top: the last started that the app's
     * manifest has. Those beneath it and the platform's own (a permission request) are passed over.
     */
    private static Intent screenOnTop() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent top = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ResolveInfo info = pm.resolveActivity(next, 0);
            if (top == null && info != null && packageName.equals(info.activityInfo.packageName)) top = next;
        }
        return top;
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalStateException("no activity in the manifest for " + intent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 30; i++) {  // let background work post its results
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void dump(View v, int depth, StringBuilder out) {
        out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                out.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) out.append(" visibility=").append(v.getVisibility());
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1, out);
        }
    }
}
