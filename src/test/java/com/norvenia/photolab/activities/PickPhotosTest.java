/*
 * Walks an effect that takes two photos from the chooser to the result. A nested content provider
 * registered under the MediaStore authority serves two generated single-colour files as the
 * device's images. The class-rule server supplies a config with a two-photo effect (id 5) and
 * holds a community post that the chooser's web search tab must find. The test picks both gallery
 * images and checks that the preview, strip, Next and Help controls are placed correctly. It
 * follows Next to crop, with the models ordered as picked, and samples the processed result for
 * both inverted colours. Returning to the chooser must then open its multi-photo help popup with
 * its texts.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.informe.barbify.R;
import com.norvenia.photolab.CommunitySeed;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebFragment;
import com.norvenia.photolab.fragments.PhotoMultiListFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An effect's chooser finds an image on its web search page and lists the device's images; two picked go to crop, are processed together and the result shows both. */
@RunWith(RobolectricTestRunner.class)
public class PickPhotosTest {
    /**
     * The served config comes from config(), so the two-photo effect exists before the test runs.
     */
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server(PickPhotosTest::config);

    /** The app's config with a two-photo effect (id 5). */
    static File config() throws Exception {
        return TestHost.config(config -> {
            // A deep copy of the first effect keeps every field that effect has; only id, mphotos
            // and asp are overwritten afterwards.
            JsonObject effect = config.getAsJsonArray("effects").get(0).getAsJsonObject().deepCopy();
            effect.addProperty("id", 5);
            effect.addProperty("mphotos", 2);
            // asp gets two entries, matching the two photos that mphotos asks for.
            effect.add("asp", JsonParser.parseString("[[\"1\"],[\"1\"]]"));
            // Appended rather than replacing, so the first effect stays in the config alongside
            // the new one.
            config.getAsJsonArray("effects").add(effect);
        });
    }

    /** The device's media store: the images the user has. */
    public static class DeviceImages extends ContentProvider {
        /**
         * Static so the test can fill the list before Robolectric creates the provider; list index
         * i stands for media id i + 1, and the test clears the list before filling it.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it has nothing to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Without a projection, only the _ID column is returned.
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Rows run from the last file to the first, so the highest id is listed first: with
            // two files, id 2 and then id 1. The sort argument is ignored.
            for (int i = files.size() - 1; i >= 0; i--) {
                long id = i + 1;
                // A URI ending in digits asks for a single image, so every other id is skipped;
                // for a URI ending in /2, only list index 1 yields a row. A collection URI returns
                // all rows.
                if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != id) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        // The cases use MediaStore's column names, and any other column gets null,
                        // so every projection still builds a complete row.
                        case "_id": row[c] = id; break;
                        case "_data": row[c] = files.get(i).getPath(); break;
                        case "_display_name": row[c] = files.get(i).getName(); break;
                        case "_size": row[c] = files.get(i).length(); break;
                        case "mime_type": row[c] = "image/jpeg"; break;
                        // Every image reports 64 by 48 pixels and orientation 0, whatever the
                        // file's real size.
                        case "width": row[c] = 64; break;
                        case "height": row[c] = 48; break;
                        case "orientation": row[c] = 0; break;
                        case "bucket_id": row[c] = 1; break;
                        case "bucket_display_name": row[c] = "Camera"; break;
                        // datetaken is in milliseconds while date_modified and date_added are in
                        // seconds, as MediaStore defines them; adding the id makes id 2 newer than
                        // id 1.
                        case "datetaken": row[c] = 1700000000000L + id; break;
                        case "date_modified": case "date_added": row[c] = 1700000000L + id; break;
                        default: row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The id is turned back into a list index by subtracting one, so id 1 opens files[0];
            // an id outside the list makes the lookup throw.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as JPEG, matching the mime_type column.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void twoPickedImagesAreCroppedAndProcessed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the gallery can read images whichever of the two
        // permissions the SDK level checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Cleared first because the list is static.
        DeviceImages.files.clear();
        // Each photo is a single colour, green for id 1 and blue for id 2, so the two can be told
        // apart in the result.
        DeviceImages.files.add(new File(TestHost.photo(app, "one.jpg", Color.GREEN, Color.GREEN).getPath()));
        DeviceImages.files.add(new File(TestHost.photo(app, "two.jpg", Color.BLUE, Color.BLUE).getPath()));
        // Registers the provider under MediaStore's authority, so media queries made by the
        // chooser reach DeviceImages.
        Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
        // Effect 5 is the two-photo effect that config() adds.
        TemplateModel template = TestHost.effect(app, 5);

        // as an effect tile does (AbsContentListFragment)
        Intent intent = NewPhotoChooserActivity.newLazyInitIntent(app, template, null, false);
        // The controller is kept so the chooser can later be paused, stopped and brought back.
        ActivityController<NewPhotoChooserActivityPortrait> chooserScreen = Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class, intent).setup();
        NewPhotoChooserActivityPortrait chooser = chooserScreen.get();
        // the config's titled web search page finds an image posted to the community
        CommunitySeed seed = new CommunitySeed(server.url());
        // A post by a signed-in author tagged beach gives the web search something to find.
        seed.post(seed.signIn("author"), 1, "at the #beach");
        // A one-element array lets the lambda below store the tab it finds.
        TabLayout.Tab[] webTab = {null};
        // Polled because the pager fragment and its tabs are created asynchronously; the loop
        // keeps the last tab titled Web search.
        assertTrue("web search page titled", TestHost.idleUntil(() -> {
            TabLayout tabs = chooser.getPagerFragment() != null ? chooser.getPagerFragment().tabLayout : null;
            for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
                if ("Web search".contentEquals(tabs.getTabAt(i).getText())) webTab[0] = tabs.getTabAt(i);
            }
            return webTab[0] != null;
        }));
        webTab[0].select();
        PhotoChooserWebFragment[] web = {null};
        // The web page is taken from adapter position 2 and must have its search field before the
        // query is typed.
        assertTrue(TestHost.idleUntil(() -> (web[0] = (PhotoChooserWebFragment) chooser.getPagerFragment().pageAdapter.fragments.get(2)) != null
                && web[0].searchEditText != null));
        web[0].searchEditText.setText("beach");
        // Firing the IME search action runs the search as the keyboard's search key would.
        web[0].searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one hit is expected: the single seeded post.
        assertTrue("image found", TestHost.idleUntil(() -> web[0].imageAdapter.getItemCount() == 1));
        // Back to the first tab, where the device's images are listed.
        chooser.getPagerFragment().tabLayout.getTabAt(0).select();
        RecyclerView[] grid = {null};
        // Child fragments are scanned until an image fragment's grid shows at least two cells, one
        // for each provided image.
        assertTrue("device images listed", TestHost.idleUntil(() -> {
            if (chooser.getPagerFragment() == null) return false;
            for (androidx.fragment.app.Fragment f : chooser.getPagerFragment().getChildFragmentManager().getFragments()) {
                RecyclerView list = f instanceof PhotoChooserImageFragment ? ((PhotoChooserImageFragment) f).recyclerView : null;
                if (list != null && list.getAdapter() != null && list.getChildCount() >= 2) grid[0] = list;
            }
            return grid[0] != null;
        }));
        // a plain effect's chooser has no likes bar over its preview, and its gallery lies below the preview
        assertFalse(chooser.findViewById(R.id.collapsing_bottom_badges_container).isShown());
        Rect preview = new Rect(), gallery = new Rect();
        chooser.findViewById(R.id.preview_large_frame).getGlobalVisibleRect(preview);
        grid[0].getGlobalVisibleRect(gallery);
        // Both rectangles go into the message, so a layout failure shows the two positions.
        assertTrue("gallery " + gallery + " below the preview " + preview, gallery.top >= preview.bottom);
        int n = grid[0].getChildCount();
        PhotoMultiListFragment picked = chooser.getPagerFragment().getMultiListFragment();
        // The last two cells are the two images; because the provider lists the highest id first,
        // cell n - 2 holds id 2 (blue), and it becomes the first pick.
        grid[0].getChildAt(n - 2).performClick();
        // nonNullCount counts the filled slots in the picked strip, so it rises by one with each
        // pick.
        assertTrue("first picked", TestHost.idleUntil(() -> picked.adapter.nonNullCount == 1));
        View strip = chooser.findViewById(R.id.multi_select_list), next = chooser.findViewById(R.id.next_fab);
        Rect shown = new Rect();
        // Comparing visible height with full height fails if either view is clipped, for instance
        // by the screen's bottom edge.
        assertTrue("the strip and Next show whole", strip.getGlobalVisibleRect(shown) && shown.height() == strip.getHeight()
                && next.getGlobalVisibleRect(shown) && shown.height() == next.getHeight());
        // the Help button shows whole, beside the slots' number badges
        View help = chooser.findViewById(R.id.control_help);
        Rect badge = new Rect();
        assertTrue("Help shown whole", help.getGlobalVisibleRect(shown) && shown.width() == help.getWidth() && shown.height() == help.getHeight());
        // shown still holds Help's rectangle from the line above and is reused for every badge
        // comparison.
        for (int i = 0; i < ((RecyclerView) strip).getChildCount(); i++) {
            // Each strip cell's number badge is its text1 view, which must be visible and must not
            // overlap Help.
            assertTrue(((RecyclerView) strip).getChildAt(i).findViewById(android.R.id.text1).getGlobalVisibleRect(badge));
            assertTrue("Help clear of badge " + i + ": " + shown + " " + badge, !Rect.intersects(shown, badge));
        }
        grid[0].getChildAt(n - 1).performClick();
        assertTrue("second picked", TestHost.idleUntil(() -> picked.adapter.nonNullCount == 2));
        chooser.findViewById(R.id.next_fab).performClick();
        assertTrue("crop opened", TestHost.idleUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null));

        Intent crop = shadowOf(chooser).getNextStartedActivity();
        // The chooser is paused and stopped as leaving it for crop would, so the later restart and
        // resume act as coming back.
        chooserScreen.pause().stop();
        assertEquals(CropNRotateActivityPortrait.class.getName(), crop.getComponent().getClassName());
        CropNRotateModel[] models = (CropNRotateModel[]) Utils.getCropModelArray(crop.getExtras(), CropNRotateModel.TAG);
        assertEquals(2, models.length);
        // Models keep the pick order: the first is id 2 and the second is id 1, both as MediaStore
        // image content URIs.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), models[0].uriPair.source.getUri());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), models[1].uriPair.source.getUri());

        // crop, then the result of the stand-in's processing
        CropNRotateActivityPortrait cropper = Robolectric.buildActivity(CropNRotateActivityPortrait.class, crop).setup().get();
        ImageView cropView = cropper.findViewById(android.R.id.primary);
        // The crop screen loads the first photo asynchronously, so the test waits for its drawable
        // before pressing Next.
        assertTrue("photo shown", TestHost.idleUntil(() -> cropView.getDrawable() != null));
        cropper.findViewById(R.id.next_btn).performClick();
        assertTrue("result opened", TestHost.idleUntil(() -> shadowOf(cropper).peekNextStartedActivity() != null));
        ResultActivityPortrait result = Robolectric.buildActivity(ResultActivityPortrait.class, shadowOf(cropper).getNextStartedActivity()).setup().get();
        Bitmap picture = TestHost.resultPicture(result);

        // both photos inverted, side by side: the first picked (blue) yellow, the second (green) magenta
        int left = picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2);
        // A quarter and three quarters of the way across sample the middle of each half, where the
        // two photos sit side by side.
        int right = picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2);
        // Inverted blue is yellow (high green, low blue) and inverted green is magenta (low green,
        // high blue), so green and blue alone tell the halves apart.
        assertTrue("yellow on the left: " + Integer.toHexString(left), Color.green(left) > 192 && Color.blue(left) < 64);
        assertTrue("magenta on the right: " + Integer.toHexString(right), Color.green(right) < 64 && Color.blue(right) > 192);

        // back on the chooser, its multi-photo help opens by itself and shows its texts
        chooserScreen.restart().resume();
        // Polled because the help popup opens by itself some time after the chooser resumes.
        assertTrue("multi-photo help opened", TestHost.idleUntil(() -> picked.popupWindow != null && picked.popupWindow.isShowing()));
        TextView title = picked.popupWindow.getContentView().findViewById(android.R.id.text1);
        TextView text = picked.popupWindow.getContentView().findViewById(android.R.id.text2);
        // The popup's title and body texts are compared exactly, so any change to either text
        // fails the test.
        assertEquals("Change the order", title.getText().toString());
        assertEquals("Touch and hold a photo, then drag it to another place in the row.", text.getText().toString());
    }
}
