package com.norvenia.photolab;

import com.norvenia.photolab.utils.Market;

/** Build constants, in the form Gradle generates them for a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.informe.barbify";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /** The store this build is published in. */
    public static final Market market = Market.Play;
}
