/*
 * Three enums describe a retake: what is targeted, whether it adds or edits, and where the result
 * comes from. Each constant has a bit flag in its own range (1–2, 16–32, 256–2048), so one int can
 * hold one choice of each, and fromFlag reads them back. getInt and fromInt use the ordinal
 * instead, which differs from the flag.
 */
package com.norvenia.stickers.models;

public class Retake {

    public enum TargetType {
        BG(1),
        STICKER(2);

        public static final String EXTRA = "EXTRA_TARGET_TYPE";

        private final int mFlag;

        TargetType(int flag) {
            mFlag = flag;
        }

        /**
         * Returns the ordinal, for example 0 for BG, not its flag 1.
         */
        public int getInt() {
            return getInt(this);
        }

        public static TargetType fromInt(int value) {
            // Indexes by ordinal, so a value outside 0..1 throws ArrayIndexOutOfBoundsException.
            return values()[value];
        }

        public static int getInt(TargetType value) {
            return value.ordinal();
        }

        public int getFlag() {
            return mFlag;
        }

        /**
         * Checks the constants in declared order and returns the first whose bit is set, or null
         * if none is. Example: flags 546 (2|32|512) yield STICKER here, EDIT in ActionType and
         * GALLERY in ResultType.
         */
        public static TargetType fromFlag(int flags) {
            if ((BG.getFlag() & flags) != 0) return BG;
            if ((STICKER.getFlag() & flags) != 0) return STICKER;
            return null;
        }
    }

    public enum ActionType {
        ADD_NEW(16),
        EDIT(32);

        public static final String EXTRA = "EXTRA_ACTION_TYPE";

        private final int mFlag;

        ActionType(int flag) {
            mFlag = flag;
        }

        public int getInt() {
            return getInt(this);
        }

        public static ActionType fromInt(int value) {
            return values()[value];
        }

        public static int getInt(ActionType value) {
            return value.ordinal();
        }

        public int getFlag() {
            return mFlag;
        }

        public static ActionType fromFlag(int flags) {
            if ((ADD_NEW.getFlag() & flags) != 0) return ADD_NEW;
            if ((EDIT.getFlag() & flags) != 0) return EDIT;
            return null;
        }
    }

    public enum ResultType {
        CAMERA(256),
        GALLERY(512),
        STICKER(1024),
        BG_COLLECTION(2048);

        public static final String EXTRA = "EXTRA_RESULT_TYPE";

        private final int mFlag;

        ResultType(int flag) {
            mFlag = flag;
        }

        public int getResId() {
            // Returns 0 for every constant.
            return 0;
        }

        public int getInt() {
            return getInt(this);
        }

        public static ResultType fromInt(int value) {
            return values()[value];
        }

        public static int getInt(ResultType value) {
            return value.ordinal();
        }

        public int getFlag() {
            return mFlag;
        }

        public static ResultType fromFlag(int flags) {
            if ((CAMERA.getFlag() & flags) != 0) return CAMERA;
            if ((GALLERY.getFlag() & flags) != 0) return GALLERY;
            if ((STICKER.getFlag() & flags) != 0) return STICKER;
            if ((BG_COLLECTION.getFlag() & flags) != 0) return BG_COLLECTION;
            return null;
        }

        public static ResultType fromSpinner(ActionType type, int position) {
            // position indexes the getAvailable list. Both action types offer CAMERA then GALLERY,
            // so only 0 and 1 are valid.
            return getAvailable(type)[position];
        }

        public static ResultType[] getAvailable(ActionType type) {
            switch (type) {
                case EDIT:
                    return new ResultType[]{CAMERA, GALLERY};
                case ADD_NEW:
                    return new ResultType[]{CAMERA, GALLERY};
            }
            return null;
        }
    }
}
