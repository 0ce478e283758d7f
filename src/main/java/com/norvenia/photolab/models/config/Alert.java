package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A config alert dialog: an optional image, a title and message, an OK button and an optional
 * cancel button, each text given per language.
 */
public class Alert implements Parcelable {

    public static final String TAG = UtilsCommon.getTag("Alert");

    public Preview image;
    public LocalizedString title;
    public LocalizedString message;
    public LocalizedString buttonOk;
    public LocalizedString buttonCancel;
    public String buttonOkTextColor;
    public String buttonCancelTextColor;

    public Alert() {
    }

    /**
     * An alert shows when it has an OK button and a title or a message.
     */
    public boolean isValid() {
        return buttonOk != null && !buttonOk.isEmpty()
                && ((title != null && !title.isEmpty()) || (message != null && !message.isEmpty()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Texts travel as their JSON; the read order matches exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(image, flags);
        dest.writeString(title != null ? title.getJson() : null);
        dest.writeString(message != null ? message.getJson() : null);
        dest.writeString(buttonOk != null ? buttonOk.getJson() : null);
        dest.writeString(buttonCancel != null ? buttonCancel.getJson() : null);
        dest.writeString(buttonOkTextColor);
        dest.writeString(buttonCancelTextColor);
    }

    protected Alert(Parcel in) {
        image = in.readParcelable(Preview.class.getClassLoader());
        title = LocalizedString.fromJson(in.readString());
        message = LocalizedString.fromJson(in.readString());
        buttonOk = LocalizedString.fromJson(in.readString());
        buttonCancel = LocalizedString.fromJson(in.readString());
        buttonOkTextColor = in.readString();
        buttonCancelTextColor = in.readString();
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel source) {
            return new Alert(source);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
