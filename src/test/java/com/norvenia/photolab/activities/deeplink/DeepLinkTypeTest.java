/*
 * Checks DeepLinkType's lookup from link words to constants and its round trip through an Android
 * Parcel. Robolectric runs with a plain Application, so the app's own startup class is not used.
 */
package com.norvenia.photolab.activities.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The link words of the deep-link grammar and the parcel form of the type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeepLinkTypeTest {

    @Test
    public void linkWordsAndAliasesMapToTypes() {
        assertEquals(DeepLinkType.Category, DeepLinkType.get("group"));
        assertEquals(DeepLinkType.Template, DeepLinkType.get("fx"));
        assertEquals(DeepLinkType.Combo, DeepLinkType.get("d"));
        assertEquals(DeepLinkType.User, DeepLinkType.get("u"));
        assertEquals(DeepLinkType.Related, DeepLinkType.get("c"));
        assertEquals(DeepLinkType.NeuroPortraits, DeepLinkType.get("neuro_portraits"));
        // Lookup is case-sensitive, and constant names are not link words: "group" gives Category,
        // but "Category" gives null.
        assertNull(DeepLinkType.get("Category"));
    }

    @Test
    public void travelsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 after writing; without that, the read would start
        // past the written data.
        parcel.writeParcelable(DeepLinkType.User, 0);
        parcel.setDataPosition(0);
        assertEquals(DeepLinkType.User, parcel.readParcelable(DeepLinkType.class.getClassLoader()));
        parcel.recycle();
    }
}
