/*
 * Defines the contract a provider implements to receive events from VMAnalyticManager, and the
 * Parcelable types that carry those events. VMEvent holds a name plus two lists of key/value
 * Params: the route and event_common values, and the provider's common values. EventWithNum pairs
 * an event with a long number. Both types write their fields to a Parcel and read them back in the
 * same order, so each type's write and read code must change together.
 */
package com.norvenia.analytics.vmanalytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.analytics.vmanalytics.VMAnalyticManager.Param;

import java.util.ArrayList;
import java.util.List;

public interface IVMAnalyticProvider {

    /**
     * debugMode is passed through unchanged from VMAnalyticManager.sendEvent.
     */
    void sendEvent(VMEvent event, boolean debugMode);

    class EventWithNum implements Parcelable {
        public final VMEvent event;
        public final long number;

        public EventWithNum(VMEvent event, long number) {
            this.event = event;
            this.number = number;
        }

        public EventWithNum(Parcel in) {
            // Reads fields in the order writeToParcel writes them: the nested event first, then
            // the number.
            event = in.readParcelable(VMEvent.class.getClassLoader());
            number = in.readLong();
        }

        @Override
        public final void writeToParcel(Parcel dest, int i) {
            dest.writeParcelable(event, i);
            dest.writeLong(number);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        public static final Creator<EventWithNum> CREATOR = new Creator<EventWithNum>() {
            @Override
            public EventWithNum createFromParcel(Parcel in) {
                return new EventWithNum(in);
            }

            @Override
            public EventWithNum[] newArray(int size) {
                return new EventWithNum[size];
            }
        };
    }

    class VMEvent implements Parcelable {

        public final String name;
        public final List<Param> params;
        public final List<Param> extraParams;

        public VMEvent(String name, ArrayList<Param> params, ArrayList<Param> extraParams) {
            this.name = name;
            this.params = params;
            this.extraParams = extraParams;
        }

        public final String getEventName() {
            return name;
        }

        /**
         * The provider's common params, which the manager passes as extraParams.
         */
        public final List<Param> getCommonParams() {
            return extraParams;
        }

        @Override
        public final String toString() {
            // Starts with the name and adds params only when there are some: name open with a=1
            // and b=2 gives "open, Params = {a = 1, b = 2}", and with no params just "open". The
            // extraParams are not included.
            final StringBuilder result = new StringBuilder(75 + params.size() * 20).append(name);
            if (params.size() > 0) {
                result.append(", Params = ").append("{");
                for (Param param : params) {
                    result.append(param.key).append(" = ").append(param.value).append(", ");
                }
                // Cuts the trailing ", " left after the last param; the size check above ensures
                // there is at least one.
                result.setLength(result.length() - 2);
                result.append('}');
            }

            return result.toString();
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Layout: the name, the params count, then a key string and a value string per param,
            // then the same for extraParams; the Parcel constructor reads it back in this exact
            // order.
            dest.writeString(name);
            dest.writeInt(params.size());
            for (Param param : params) {
                dest.writeString(param.key);
                dest.writeString(param.value);
            }
            dest.writeInt(extraParams.size());
            for (Param param : extraParams) {
                dest.writeString(param.key);
                dest.writeString(param.value);
            }
        }

        /**
         * Rebuilds both lists as new ArrayLists from the counts written by writeToParcel; a
         * mismatch in order or count would shift every later string.
         */
        public VMEvent(Parcel in) {
            name = in.readString();
            int count = in.readInt();
            params = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                params.add(new Param(in.readString(), in.readString()));
            }
            count = in.readInt();
            extraParams = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                extraParams.add(new Param(in.readString(), in.readString()));
            }
        }

        public static final Creator<VMEvent> CREATOR = new Creator<VMEvent>() {
            @Override
            public VMEvent createFromParcel(Parcel in) {
                return new VMEvent(in);
            }

            @Override
            public VMEvent[] newArray(int size) {
                return new VMEvent[size];
            }
        };
    }
}
