/*
 * Hosts SNDStickersTabFragment in the content frame and stays open only while the stickers
 * settings pass WAConfig.isValid. The check runs on every resume and after every config settings
 * change, and the activity finishes as soon as the check fails.
 */
package com.norvenia.photolab.wastickers.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class WAStickersActivity extends UploaderSensitiveActivity {
    static {
        UtilsCommon.getTag("WAStickersActivity");
    }

    public static final int DEFAULT_CODE = 0;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.wa_stickers_activity_content_container;
    }

    @Override
    public void handle(ConfigSettingsChangedEvent event) {
        super.handle(event);
        if (!WAConfig.isValid(Settings.getStickers(this))) {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!WAConfig.isValid(Settings.getStickers(this))) {
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SNDStickersTabFragment.LOG_TAG);
        // A fresh launch always adds a new fragment, as does a recreate where no fragment with
        // this tag was restored. A recreate that restored the fragment keeps it.
        if (fragment == null || savedInstanceState == null) {
            fragment = new SNDStickersTabFragment();
            fragment.setArguments(new Bundle());
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // replace removes whatever is already in content_frame, so two fragments are never
            // stacked there.
            fragmentTransaction.replace(R.id.content_frame, fragment, SNDStickersTabFragment.LOG_TAG);
            fragmentTransaction.commit();
        }
    }
}
