package com.norvenia.photolab.models.config;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.gson.Helper;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * One entry of a config category or tab, told apart by its "type": an effect ("fx"), a combo, a
 * category, a link banner or a whole screen. Entries of other types are read as Unknown and
 * skipped. getExtras is what the database keeps for the entry besides its id and type.
 */
public abstract class Content {

    public static final String TYPE_FX = "fx";
    public static final String TYPE_COMBO = "combo";
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_SWEET_LINK = "sweet_link";
    public static final String TYPE_SCREEN = "screen";

    public int id;
    public String type;

    public String getType() {
        return type;
    }

    /**
     * JSON text stored with the entry, or null when the entry has nothing beyond id and type.
     */
    public String getExtras() {
        return null;
    }

    public static class Fx extends Content {
    }

    public static class Category extends Content {
    }

    /**
     * A combo entry. data is the combo found by id among the config's combos; its JSON is stored.
     */
    public static class Combo extends Content {
        public transient CompositionAPI.Doc data;

        @Override
        public String getExtras() {
            return data == null ? null : Helper.getConfigGson().toJson(data);
        }
    }

    /**
     * A link banner: a preview image (per language), an optional title, the url or deep link it
     * opens, and rules that decide who sees it. The whole entry is stored as JSON.
     */
    public static class Link extends Content {
        public LocalizedString title;
        public LocalizedString preview;
        public float asp;
        public String url;
        public Map<String, List<String>> rules;

        public String getPreview(Context context) {
            return preview == null ? null : preview.getLocalized(context);
        }

        @Override
        public String getExtras() {
            return Helper.getConfigGson().toJson(this, Link.class);
        }
    }

    /**
     * A whole screen (web page, feed, profile...): id is the screen kind, options are stored.
     */
    public static class Screen extends Content {
        public Options options;

        @Override
        public String getExtras() {
            return options == null ? null : Helper.getConfigGson().toJson(options);
        }

        /**
         * The screen promotes in-app purchases (options.inapp is 1).
         */
        public boolean hasInappOption() {
            return options != null && options.inapp == 1;
        }

        public static class Options {
            public String url;
            /**
             * Minutes a web page stays cached; 0 or less turns the cache off.
             */
            public int cacheMaxAge;
            /**
             * Seconds to wait for a web page.
             */
            public int webTabTimeout;
            public int inapp;
            public HeaderOptions header;
            public Content.Link topBanner;
            public String[] specialCombos;
            public Tags tags;
            public Tags search;
            public GoProButton goProButton;
            public AnimateBeforeAfter animateBeforeAfter;
            public Feeds feeds;
        }

        public static class HeaderOptions {
            public LocalizedString text;
        }

        /**
         * The go-pro button over a feed: shown when enable is 1, again dismissTime seconds after it
         * was closed; style is 1-based.
         */
        public static class GoProButton {
            public int enable;
            public int style;
            public int dismissTime;
        }
    }

    public static class Unknown extends Content {
    }

    /**
     * Reads an entry as the class its "type" names. Writes entries by their own class.
     */
    public static class ContentAdapter implements JsonDeserializer<Content>, JsonSerializer<Content> {

        public ContentAdapter() {
        }

        @Override
        public Content deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw new JsonParseException("Content is not an object: " + json);
            }
            JsonObject object = json.getAsJsonObject();
            JsonElement typeElement = object.get("type");
            String type = typeElement != null && typeElement.isJsonPrimitive() ? typeElement.getAsString() : null;
            final Class<? extends Content> clazz;
            if (TYPE_FX.equals(type)) {
                clazz = Fx.class;
            } else if (TYPE_COMBO.equals(type)) {
                clazz = Combo.class;
            } else if (TYPE_CATEGORY.equals(type)) {
                clazz = Category.class;
            } else if (TYPE_LINK.equals(type) || TYPE_SWEET_LINK.equals(type)) {
                clazz = Link.class;
            } else if (TYPE_SCREEN.equals(type)) {
                clazz = Screen.class;
            } else {
                clazz = Unknown.class;
            }
            return context.deserialize(object, clazz);
        }

        @Override
        public JsonElement serialize(Content src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return null;
            }
            JsonElement element = context.serialize(src, src.getClass());
            if (element != null && element.isJsonObject() && src.type != null) {
                element.getAsJsonObject().add("type", new JsonPrimitive(src.type));
            }
            return element;
        }
    }
}
