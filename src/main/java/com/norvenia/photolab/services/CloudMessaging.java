/*
 * Holds only a log tag for cloud messaging, built by UtilsCommon.getTag.
 */
package com.norvenia.photolab.services;

import com.norvenia.stickers.utils.UtilsCommon;

public class CloudMessaging {
    public static final String TAG = UtilsCommon.getTag("CloudMessaging");
}
