package com.norvenia.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.material.navigation.NavigationView;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.sync.SyncConfigService;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSystemClock;

import standin.server.StandInServer;

/** The host's part in the job tests: the device, the config the app syncs, a photo on the device, time passing. */
public final class TestHost {
    private TestHost() {
    }

    /**
     * The app is installed from the store and signed, as on a phone, which has been up for a while; its process is new,
     * with no config downloaded yet (Robolectric keeps the statics of the class's previous test).
     */
    public static void installedFromStore(Application app) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        SyncConfigService.lastUpdateMillis = 0L;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        Signature[] signatures = {new Signature("00")};
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(signatures);
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = signingInfo;
        info.signatures = signatures;
    }

    /** Syncs the config from the stand-in server (as the app does at start) and reads one of its effects. */
    public static TemplateModel effect(Application app, long id) {
        installedFromStore(app);
        SyncConfigService.fetchConfig(app, null);
        return DbHelper.getInstance(app).getTemplate(id);
    }

    /** The app's config with the given change, in a file for the stand-in server to serve. */
    public static File config(Consumer<JsonObject> change) throws IOException {
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(config);
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A photo processed with the config's effect, as the crop screen's "apply" does, and its result screen opened. */
    public static ResultActivityPortrait startResult(Application app, long effectId, String photoName) throws IOException {
        return resultScreen(app, effectId, photoName).get();
    }

    /** startResult's screen with its controller, which stops and starts it as leaving the screen and coming back do. */
    public static ActivityController<ResultActivityPortrait> resultScreen(Application app, long effectId, String photoName) throws IOException {
        return resultScreen(app, effectId, new CropNRotateModel(new ImageUriPair(photo(app, photoName), null, null, null)));
    }

    /** resultScreen for photos as the crop screen hands them on (cropped, rotated). */
    public static ActivityController<ResultActivityPortrait> resultScreen(Application app, long effectId, CropNRotateModel... models) {
        TemplateModel template = effect(app, effectId);
        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.processTemplate(app, sessionId, template, models);
        Intent intent = ResultActivity.createIntent(app, sessionId, template, models, null, false, null);
        return Robolectric.buildActivity(ResultActivityPortrait.class, intent).setup();
    }

    /** The picture of a result screen: the processed image the server answered, once shown (null if it is not). */
    public static Bitmap resultPicture(ResultActivityPortrait result) throws InterruptedException {
        Fragment[] shown = {null};
        boolean ready = idleUntil(() -> (shown[0] = result.getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof ResultFragment
                && ((ResultFragment) shown[0]).collageView != null && ((ResultFragment) shown[0]).collageView.getImageDrawable() != null);
        return ready ? BitmapFactory.decodeFile(((ResultFragment) shown[0]).collageView.getImageUri().getPath()) : null;
    }

    /** A JPEG photo on the device. */
    public static Uri photo(Application app, String name) throws IOException {
        return photo(app, name, Color.RED, Color.RED);
    }

    /** A JPEG photo on the device, its left and right halves in the given colours. */
    public static Uri photo(Application app, String name, int left, int right) throws IOException {
        File photo = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        int[] half = new int[32 * 48];
        Arrays.fill(half, right);
        bitmap.setPixels(half, 0, 32, 32, 0, 32, 48);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(photo);
    }

    /** Lets the main looper and the background threads run for the given number of 100 ms steps. */
    public static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Lets the main looper and the background threads run until the condition holds (at most about 30 s). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The screen that the side menu's item of that title starts when tapped (null if there is no such item). */
    public static Intent sideMenu(ToolbarActivity activity, String title) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Points the app at the server: its OkHttp clients by the app's setting, its plain java.net connections (sticker files) by the JVM's HTTP proxy. */
    static void pointAt(StandInServer server) {
        URI url = URI.create(server.url());
        System.setProperty("standin.server", server.url());
        System.setProperty("http.proxyHost", url.getHost());
        System.setProperty("http.proxyPort", String.valueOf(url.getPort()));
    }

    /** The stand-in server of a test class, serving the given config (the app's own when none): a class rule. */
    public static final class Server extends ExternalResource {
        private final Callable<File> config;
        private File file;
        private StandInServer server;

        public Server() {
            this(() -> null);
        }

        public Server(Callable<File> config) {
            this.config = config;
        }

        @Override
        protected void before() throws Exception {
            file = config.call();
            if (file == null) file = TestHost.config(config -> { });
            server = new StandInServer(file).start(0);
            pointAt(server);
        }

        @Override
        protected void after() {
            server.stop();
        }

        public String url() {
            return server.url();
        }

        /** Serves the config with the given change, as a config update on the server does, until the answer is closed. */
        public Closeable update(Consumer<JsonObject> change) throws IOException {
            byte[] served = Files.readAllBytes(file.toPath());
            JsonObject config = JsonParser.parseString(new String(served, StandardCharsets.UTF_8)).getAsJsonObject();
            change.accept(config);
            Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
            return () -> Files.write(file.toPath(), served);
        }

        /** The analytics requests the server received (their query strings). */
        public List<String> events() {
            return server.events();
        }
    }
}
