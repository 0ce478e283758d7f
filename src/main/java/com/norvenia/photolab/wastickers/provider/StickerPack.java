package com.norvenia.photolab.wastickers.provider;

import java.util.List;

/**
 * The one pack served to WhatsApp: its metadata columns and its stickers.
 */
class StickerPack {

    public final String identifier;
    public final String name;
    public final String publisher;
    public final String iconFileName;
    public final String imageDataVersion;
    public String androidPlayStoreLink;
    public String iosAppDownloadLink;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public boolean willNotCacheStickers;
    public boolean animatedStickerPack;
    public List<Sticker> stickers;
    public long totalSize;

    /**
     * The version changes with every re-index, so WhatsApp reloads the stickers.
     */
    public StickerPack(String name, String version) {
        this.identifier = "pl_sticker_tab_pack";
        this.name = name;
        this.publisher = name;
        this.iconFileName = "tray_icon.png";
        this.imageDataVersion = version;
    }
}
