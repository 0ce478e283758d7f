/*
 * Mask entry read from a mask XML element by Simple XML, with index and name attributes and the
 * URL as its text; it also travels through Bundles as a Parcelable. addAltMasksToOutOptions turns
 * model params into masks and stores them as a list under "Mask".
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Non-strict parsing ignores unknown content, and all three fields are optional, so any that are
 * missing keep 0 or null.
 */
@Root(name = "mask", strict = false)
public class Mask implements Parcelable {

	public static final String EXTRA = "Mask";

	public static final String ALT_PREFIX = "alt_";

	/**
	 * Index in set of images
	 */
	@Attribute(name = "index", required = false)
	public int index;

	@Attribute(name = "name", required = false)
	public String name;

	@Text(required = false)
	public String url;

	public boolean isValid() {
		return URLUtil.isValidUrl(url);
	}

	public static void addAltMasksToOutOptions(Bundle outOptions,
											   ImageProcessModel[] models) {
		ArrayList<Parcelable> masks = null;
		for (int i = 0; i < models.length; i++) {
			ImageProcessModel model = models[i];
			// Models with empty params add nothing. The existing list is fetched from the bundle
			// once, at the first model with params, and new masks are added to it.
			if (!UtilsCommon.isEmptyMap(model.params)) {
				if (masks == null) {
					masks = outOptions.getParcelableArrayList(EXTRA);
					if (masks == null) {
						masks = new ArrayList<>();
					}
				}

				Set<String> keys = model.params.keySet();
				for (String key : keys) {
					// The index is the model's position plus one, and every occurrence of the
					// prefix is removed. For example, key "alt_hair" in the first model gives
					// Mask(1, "hair", value).
					Mask maskParcelable = new Mask(i + 1, key.replace(ALT_PREFIX, ""), model.params.get(key));
					masks.add(maskParcelable);
				}
			}
		}

		// When no mask was built, the bundle is left untouched.
		if (UtilsCommon.isEmptyList(masks)) return;

		outOptions.putParcelableArrayList(EXTRA, masks);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the parcel constructor's read order.
		dest.writeInt(this.index);
		dest.writeString(this.name);
		dest.writeString(this.url);
	}

	public Mask() {
	}

	public Mask(int index, String name, String url) {
		this.index = index;
		this.name = name;
		this.url = url;
	}

	public Mask(Parcel in, ClassLoader loader) {
		this.index = in.readInt();
		this.name = in.readString();
		this.url = in.readString();
	}

	public static final ClassLoaderCreator<Mask> CREATOR = new ClassLoaderCreator<Mask>() {
		public Mask createFromParcel(Parcel in) {
			return createFromParcel(in, null);
		}

		@Override
		public Mask createFromParcel(Parcel source, ClassLoader loader) {
			return new Mask(source, loader);
		}

		public Mask[] newArray(int size) {
			return new Mask[size];
		}
	};

	/**
	 * String constants for mask names; the annotation is kept only in source.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {
		String BODY = "body";
		String DRESS = "dress";
		String EYES = "eyes";
		String HAIR = "hair";
		String LIPS = "lips";
		String SKIN = "skin";
		String SKYX = "skyx";
	}

}
