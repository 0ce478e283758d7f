package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.TestHost;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment;
import com.norvenia.stickers.controls.CollageView;

import java.io.InputStream;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** A processed result is saved to the device's pictures and shared to another app (ACTION_SEND, FileProvider uri). */
// ShareService keeps the context of its first start for the whole process (one JVM per class here): the plain share starts it first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {
    @ClassRule
    public static final TestHost.Server server = new TestHost.Server();

    private static final ComponentName MESSENGER = new ComponentName("com.example.messenger", "com.example.messenger.SendActivity");

    @Test
    public void resultIsSavedAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareActivityPortrait share = openShareScreen(app, MESSENGER);

        // save to the device: the picture lands in the media store's Pictures
        assertTrue(share.getToolbarMenu().performIdentifierAction(R.id.download, 0));
        assertTrue("saved", TestHost.idleUntil(() -> share.downloadViewModel.result.getValue() != null));
        Uri saved = share.downloadViewModel.result.getValue().uri;
        assertNotNull("saved uri", saved);
        assertTrue(saved.toString(), saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(Environment.DIRECTORY_PICTURES + "/DollMe", row.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // share to another app: tap it in the list of apps
        appRow(share, MESSENGER).itemView.performClick();
        assertTrue("sent", TestHost.idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null));
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(MESSENGER, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.informe.barbify.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertTrue("served by the app's FileProvider", in.read() >= 0);
        }
    }

    /** Instagram first asks for the hashtag in its dialog, which starts the share; the app does not open Instagram as well. */
    @Test
    public void sharingToInstagramAsksForTheHashtagFirst() throws Exception {
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
        ShareActivityPortrait share = openShareScreen(RuntimeEnvironment.getApplication(), instagram);
        appRow(share, instagram).itemView.performClick();
        assertTrue("hashtag dialog shown", TestHost.idleUntil(() ->
                share.getSupportFragmentManager().findFragmentByTag(ShareToInstagramDialogFragment.TAG) != null));
        assertNull("Instagram opened before the dialog was confirmed", shadowOf(share).peekNextStartedActivity());
    }

    /** Installs target as an app that takes shared images, then opens the share screen of a processed result from its toolbar. */
    private static ShareActivityPortrait openShareScreen(Application app, ComponentName target) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, send);

        // a result of the app's own processing (as in ApplyEffectTest)
        ResultActivityPortrait result = TestHost.startResult(app, 1, "photo.jpg");
        assertTrue("result shown", TestHost.idleUntil(() -> result.hasResult()
                && result.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultFragment
                && ((CollageView) result.findViewById(R.id.collageView)).getImageDrawable() != null));

        // "share" in the result's toolbar opens the share screen
        assertTrue(result.getToolbarMenu().performIdentifierAction(R.id.menu_share, 0));
        Intent shareScreen = shadowOf(result).getNextStartedActivity();
        assertEquals(ShareActivityPortrait.class.getName(), shareScreen.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivityPortrait.class, shareScreen).setup().get();
    }

    /** The row of the target app in the share screen's list of apps. */
    private static RecyclerView.ViewHolder appRow(ShareActivityPortrait share, ComponentName target) throws Exception {
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        assertTrue("apps listed", TestHost.idleUntil(() -> list.appsAdapter.getItemCount() > 0 && list.recyclerView.getChildCount() > 0));
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(i));
            GroupRecyclerViewAdapter.PositionInfo info = list.adapter.getPositionInfo(holder.getAdapterPosition());
            if (info != null && info.adapter == list.appsAdapter
                    && target.getPackageName().equals(list.appsAdapter.getItem(info.localPosition).getPackageNameOrNull())) row = holder;
        }
        assertNotNull(target.getPackageName() + " in the list", row);
        return row;
    }
}
