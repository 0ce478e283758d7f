/*
 * Builds a table from display font names to Typefaces once, loading each from the app's assets,
 * and caches it for every later caller. getTypeface looks a name up and falls back to sans-serif.
 * resolveFontName maps a requested name to a key of that table, first exactly, then ignoring case,
 * otherwise to a fixed default. Any font that fails to load is stored as sans-serif, so every
 * listed name maps to a non-null Typeface.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AssetTypefaceManager {

    /**
     * Volatile so the double-checked locking in getTypefaces publishes a fully filled map: a
     * reader that sees non-null never sees a half-built one.
     */
    public static volatile HashMap<String, Typeface> typefaces;

    public static Typeface getTypeface(Context context, String fontName) {
        try {
            // Any exception here, including one raised while the table is first built, yields
            // sans-serif. An unknown name also yields sans-serif.
            Typeface typeface = getTypefaces(context).get(fontName);
            return typeface != null ? typeface : Typeface.SANS_SERIF;
        } catch (Throwable t) {
            return Typeface.SANS_SERIF;
        }
    }

    public static HashMap<String, Typeface> getTypefaces(Context context) {
        HashMap<String, Typeface> l = typefaces;
        if (l == null) {
            // Re-read under the class lock so two first callers don't both load every asset.
            synchronized (AssetTypefaceManager.class) {
                l = typefaces;
                if (l == null) {
                    final HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Roboto-Regular", null);
                    map.put("Caviar Dreams", "fonts/CaviarDreams.ttf");
                    map.put("Open Sans", "fonts/OpenSansCondLight-Regular.ttf");
                    map.put("Inkfree", "fonts/Inkfree.ttf");
                    map.put("PFDinCondensedMedium", "fonts/PFDinCondensedMedium.ttf");
                    map.put("Marker-Felt", "fonts/MarkerFelt-Thin_0.ttf");
                    map.put("AA Haymaker", "fonts/AA-Haymaker.ttf");
                    map.put("American Typewriter", "fonts/american-typewriter.ttf");
                    map.put("Bradobrei", "fonts/bradobrei.ttf");
                    map.put("Foo", "fonts/foo.ttf");
                    map.put("HVD Bodedo", "fonts/HVD_Bodedo.ttf");
                    map.put("KB ChopinScript", "fonts/KB ChopinScript.ttf");
                    map.put("MPF Kidnapped", "fonts/MPF Kidnapped.ttf");
                    map.put("Oranienbaum", "fonts/Oranienbaum-Regular.ttf");
                    map.put("RumRaisin-Regular", "fonts/RumRaisin-Regular.ttf");
                    map.put("Snell Roundhand", "fonts/Snell Roundhand Script.ttf");
                    map.put("Sprite Graffiti", "fonts/spritegraffitishadow.ttf");
                    map.put("BebasNeueBook", "fonts/BebasNeue Book.ttf");
                    map.put("Soul Mission Pro", "fonts/Soul Mission Pro Book.ttf");
                    map.put("Atlas Deco B", "fonts/Atlas Deco B.ttf");
                    map.put("Xiomara", "fonts/Xiomara_Regular.ttf");
                    map.put("Roboto-Black", "fonts/Roboto-Black.ttf");
                    map.put("Margot", "fonts/margot_regular.ttf");
                    map.put("CAPITALS", "fonts/CAPITALS.ttf");
                    map.put("Lobster", "fonts/Lobster-Regular.ttf");
                    map.put("Carolina", "fonts/Carolina.ttf");
                    map.put("frenchy", "fonts/frenchy.ttf");
                    map.put("Brusher", "fonts/Brusher.ttf");
                    map.put("Dalle", "fonts/Dalle_Typeface.ttf");
                    map.put("Ribeye Marrow", "fonts/RibeyeMarrow-Regular.ttf");
                    map.put("Grand Hotel", "fonts/GrandHotel-Regular.ttf");
                    map.put("Veronica script One", "fonts/Veronica script One.ttf");
                    map.put("Lemon", "fonts/Lemon-Regular.ttf");
                    map.put("Cinzel Decorative", "fonts/CinzelDecorative-Regular.ttf");
                    map.put("Vast Shadow", "fonts/VastShadow-Regular.ttf");
                    map.put("+PaintBrush", "fonts/PaintBrush.ttf");
                    map.put("Mushy Love", "fonts/Mushy Love.ttf");
                    map.put("Linoleo Script", "fonts/Linoleo Script.ttf");
                    map.put("Happy", "fonts/Happy Happy Joy Joy.ttf");
                    map.put("JMH CRYPT", "fonts/JMH CRYPT.ttf");
                    map.put("Gogono Cocoa Mochi", "fonts/gomarice_gogono_cocoa_mochi.ttf");
                    map.put("Channel Slanted 1", "fonts/Channel_Slanted1.ttf");
                    map.put("Certa Sans", "fonts/Certa Sans Medium.ttf");
                    map.put("Lovely Home", "fonts/Lovely Home.ttf");
                    map.put("Atlantis the lost City", "fonts/Atlantis the lost City.ttf");
                    map.put("Decoder", "fonts/decoder.ttf");
                    map.put("Clip", "fonts/Clip.ttf");
                    map.put("London", "fonts/London.ttf");
                    map.put("Adigiana 2", "fonts/Adigiana Ultra.ttf");
                    map.put("Lunchbox", "fonts/Lunchbox.ttf");
                    map.put("Stereovolna", "fonts/Stereovolna.ttf");
                    map.put("Magnolia Sky", "fonts/magnolia_sky.ttf");
                    map.put("TeddyBear", "fonts/TeddyBear.ttf");
                    final HashMap<String, Typeface> newMap = new HashMap<String, Typeface>(map.size());
                    // The first caller's context supplies the assets; a null context throws here,
                    // before the table is cached.
                    final AssetManager assets = context.getApplicationContext().getAssets();
                    for (Map.Entry<String, String> fontEntry : map.entrySet()) {
                        String fontName = fontEntry.getKey();
                        String fontPath = fontEntry.getValue();
                        Typeface typeface;
                        try {
                            if ("Roboto-Regular".equals(fontName)) {
                                typeface = Typeface.SANS_SERIF;
                            } else {
                                typeface = Typeface.createFromAsset(assets, fontPath);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            typeface = Typeface.SANS_SERIF;
                        }
                        newMap.put(fontName, typeface);
                    }
                    // Assigned only after the loop finishes, so other threads see either null or
                    // the complete map.
                    typefaces = newMap;
                    l = newMap;
                }
            }
        }
        return l;
    }

    public static String resolveFontName(Context context, String fontName) {
        // Unlike getTypeface, this method does not catch, so a failure while building the table
        // reaches its caller.
        if (getTypefaces(context).containsKey(fontName)) {
            return fontName;
        }

        // Null or empty names skip the search and fall through to the default. For example,
        // "lobster" returns the key "Lobster".
        if (!TextUtils.isEmpty(fontName)) {
            for (String other : getTypefaces(context).keySet()) {
                if (fontName.equalsIgnoreCase(other)) {
                    return other;
                }
            }
        }

        // fallback font default
        return "Caviar Dreams";
    }
}
