/*
 * Describes one processing result variant read from a "result" XML element, holding the URL text
 * plus template, step and limit attributes. Variants travel between Android components as
 * Parcelables, and a list of them can sit in a Bundle under EXTRA. Step groups variants by step
 * number in ascending order, and each group carries a selection limit and a list of checked
 * entries, which isMulti uses to tell whether more than one choice is needed. Both classes write
 * their fields to a Parcel in a fixed order, and their Parcel constructors read them back in that
 * same order.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "result", strict = false)
public class ResultVariant implements Parcelable {
    public static final String EXTRA = "ResultVariant";

    @Text(required = false)
    public String url;

    @Attribute(name = "template_name", required = false)
    public String templateName;

    @Attribute(name = "step", required = false)
    public int step;

    @Attribute(name = "limit", required = false)
    public int limit;

    public ResultVariant()
    {
    }

    public static ArrayList<ResultVariant> getAltResults(Bundle args)
    {
        // Returns null when there is no Bundle; otherwise it returns the list stored under EXTRA.
        return args != null ? args.getParcelableArrayList(ResultVariant.EXTRA) : null;
    }

    public static boolean isValid(ResultVariant result)
    {
        // A variant with no template name counts as invalid even if it has a URL.
        return result != null && !TextUtils.isEmpty(result.templateName);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return templateName != null ? templateName : "null";
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order must match the Parcel constructor: template name, URL, step, limit.
        out.writeString(templateName);
        out.writeString(url);
        out.writeInt(step);
        out.writeInt(limit);
    }

    public static final Parcelable.ClassLoaderCreator<ResultVariant> CREATOR = new Parcelable.ClassLoaderCreator<ResultVariant>()
    {
        @Override
        public ResultVariant createFromParcel(Parcel in)
        {
            return createFromParcel(in, null);
        }

        @Override
        public ResultVariant createFromParcel(Parcel in, ClassLoader loader)
        {
            // The class loader is not needed because the fields are only strings and ints.
            return new ResultVariant(in);
        }

        @Override
        public ResultVariant[] newArray(int size)
        {
            return new ResultVariant[size];
        }
    };

    public ResultVariant(Parcel in)
    {
        templateName = in.readString();
        url = in.readString();
        step = in.readInt();
        limit = in.readInt();
    }

    public boolean isMultiStepVariant() {
        // The step attribute stays 0 when missing, so only an explicit positive step marks a
        // multi-step variant.
        return step > 0;
    }

    public static class Step implements Parcelable{

        public static final int DEFAULT_LIMIT = 1;
        public final ArrayList<ResultVariant> resultVariants;
        public final int limit;
        /**
         * Holds Integer entries whose count is compared with limit; it starts empty.
         */
        public final ArrayList<Integer> checked;

        public static ArrayList<Step> createSteps(ArrayList<ResultVariant> results){
            ArrayList<Step> steps = new ArrayList<>();
            TreeMap<Integer, ArrayList<ResultVariant>> map = new TreeMap<>();

            for (ResultVariant variant: results){
                // Steps of 0 or below fall into step 1, and the TreeMap keeps steps ascending. For
                // example, variants with steps 2, 0, 1, 2 give two Steps: first the step-0 and
                // step-1 variants, then both step-2 variants, each group in input order.
                int step = Math.max(1, variant.step);
                ArrayList<ResultVariant> variants = map.get(step);
                if (variants == null){
                    map.put(step, variants = new ArrayList<>());
                }
                variants.add(variant);
            }

            for(Map.Entry<Integer, ArrayList<ResultVariant>> entry: map.entrySet()){
                steps.add(new Step(entry.getValue()));
            }

            return steps;
        }

        public static boolean isMulti(ArrayList<Step> steps){
            // It counts as multi when there are at least two steps, or a single step whose limit
            // is above 1; a null or empty list is not multi.
            return !UtilsCommon.isEmpty(steps) && ((steps.size() > 1) || (steps.get(0).limit > 1));
        }

        public Step(ArrayList<ResultVariant> resultVariants){
            // The given list is stored by reference, so later changes to it show up in this Step.
            this.resultVariants = resultVariants;
            //take the limit from the first variant, at least DEFAULT_LIMIT
            this.limit = Math.max(DEFAULT_LIMIT, UtilsCommon.isEmpty(resultVariants) ? DEFAULT_LIMIT : resultVariants.get(0).limit);
            //maximum of possible integers with minimal reserved memory
            this.checked = new ArrayList<>(limit);
        }

        public boolean isLimitCountChecked(){
            // True once the checked count reaches the limit, for example two entries with limit 2.
            return checked.size() >= limit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // This order must match Step(Parcel, ClassLoader): variants, then limit, then checked.
            UtilsCommon.writeParcelableList(out, resultVariants, flags);
            out.writeInt(limit);
            out.writeList(checked);
        }

        public static final ClassLoaderCreator<Step> CREATOR = new ClassLoaderCreator<Step>() {
            @Override
            public Step createFromParcel(Parcel in) {
                // Without an explicit loader, the Step class's own loader is used to read the
                // nested variants.
                return createFromParcel(in, Step.class.getClassLoader());
            }

            @Override
            public Step createFromParcel(Parcel in, ClassLoader loader) {
                return new Step(in, loader);
            }

            @Override
            public Step[] newArray(int size) {
                return new Step[size];
            }
        };

        public Step(Parcel in, ClassLoader loader){
            // limit is read after the variants, and it sizes checked before the checked contents
            // are read into it.
            resultVariants = UtilsCommon.readParcelableList(in, loader);
            limit = in.readInt();
            //maximum of possible integers with minimal reserved memory
            checked = new ArrayList<>(limit);
            in.readList(checked, Integer.class.getClassLoader());
        }
    }
}
