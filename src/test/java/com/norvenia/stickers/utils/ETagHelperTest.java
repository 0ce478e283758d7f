package com.norvenia.stickers.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sticker download (RemoteStickerCollectionLoader) keeps a cached file when its MD5, as hex, equals
 * the server's ETag: the digest must be the plain lowercase hex MD5 of the whole file.
 */
public class ETagHelperTest {

    @Test
    public void md5OfAFileIsTheLowercaseHexDigest() throws Exception {
        File file = File.createTempFile("sticker", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", ETagHelper.md5File(file));
        // a second file after the first gives its own digest: the shared digest starts afresh
        Files.write(file.toPath(), new byte[0]);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ETagHelper.md5File(file));
    }

    @Test
    public void aMissingFileHasNoDigest() {
        assertNull(ETagHelper.md5File(new File("does/not/exist.png")));
    }
}
