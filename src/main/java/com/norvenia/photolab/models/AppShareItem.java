package com.norvenia.photolab.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.events.ProcessingResultEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A share target: an app activity that takes the result (resolveInfo), the kind of result it takes
 * and the share provider it was found for ("instagram", "facebook", "email"...; null for the plain
 * system list). Other activities of the same app that take the same kind are kept as
 * alternatives and offered in a popup.
 */
public class AppShareItem implements Parcelable {

    public static final String EXTRA = AppShareItem.class.getSimpleName();

    /**
     * Chooses between a target and its alternatives.
     */
    public interface OnAltClickListener {
        void onSelected(AppShareItem item);
    }

    public final String provider;
    public final ProcessingResultEvent.Kind kind;
    public final ResolveInfo resolveInfo;

    private final ArrayList<AppShareItem> altItems = new ArrayList<>();
    private CharSequence label;

    public AppShareItem(String provider, ProcessingResultEvent.Kind kind, ResolveInfo resolveInfo) {
        this.provider = provider;
        this.kind = kind;
        this.resolveInfo = resolveInfo;
    }

    public static String getPackageNameOrNull(ResolveInfo resolveInfo) {
        ActivityInfo info = resolveInfo != null ? resolveInfo.activityInfo : null;
        return info != null ? info.packageName : null;
    }

    public String getPackageNameOrNull() {
        return getPackageNameOrNull(resolveInfo);
    }

    /**
     * The target's package, or "" without a resolved activity.
     */
    public String getPackageName() {
        String packageName = getPackageNameOrNull();
        return packageName != null ? packageName : "";
    }

    public String getClassName() {
        ActivityInfo info = resolveInfo != null ? resolveInfo.activityInfo : null;
        return info != null ? info.name : null;
    }

    public boolean resolveInfoEquals(String packageName, String className) {
        return TextUtils.equals(getPackageNameOrNull(), packageName) && TextUtils.equals(getClassName(), className);
    }

    /**
     * Sends the intent to this target's activity; without one the intent is left unchanged.
     */
    public Intent setPackage(Intent intent) {
        String packageName = getPackageNameOrNull();
        String className = getClassName();
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
        } else if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    public void addAltShareItem(AppShareItem item) {
        if (item != null && item != this) {
            altItems.add(item);
        }
    }

    public boolean hasAltResolveInfo() {
        return !altItems.isEmpty();
    }

    /**
     * Shows a popup under the view with this target and its alternatives, each by its activity
     * label; picking one calls the listener. Returns the popup, or null when there is nothing to
     * choose from. collage tells the share list it shows for a collage; the choice is the same.
     */
    public PopupMenu showAltResolveInfo(Fragment fragment, View view, boolean collage, OnAltClickListener listener) {
        if (!hasAltResolveInfo() || view == null) {
            return null;
        }
        Context context = fragment != null && fragment.getContext() != null ? fragment.getContext() : view.getContext();
        PackageManager pm = context.getPackageManager();
        final List<AppShareItem> choices = new ArrayList<>(altItems.size() + 1);
        choices.add(this);
        choices.addAll(altItems);
        PopupMenu popup = new PopupMenu(context, view);
        for (int i = 0; i < choices.size(); i++) {
            AppShareItem item = choices.get(i);
            CharSequence title = item.resolveInfo != null ? item.resolveInfo.loadLabel(pm) : item.getPackageName();
            popup.getMenu().add(Menu.NONE, i, i, title);
        }
        popup.setOnMenuItemClickListener(menuItem -> {
            int index = menuItem.getItemId();
            if (listener != null && index >= 0 && index < choices.size()) {
                listener.onSelected(choices.get(index));
            }
            return true;
        });
        popup.show();
        return popup;
    }

    /**
     * A click on a share list cell: the target at the holder's position is chosen, through the
     * alternatives popup when it has alternatives.
     */
    public static void handleItemClick(List<AppShareItem> items, OnAltClickListener listener,
                                       RecyclerView.ViewHolder viewHolder, View view) {
        if (items == null || viewHolder == null) {
            return;
        }
        int position = viewHolder.getAdapterPosition();
        if (position < 0 || position >= items.size()) {
            return;
        }
        AppShareItem item = items.get(position);
        if (item == null) {
            return;
        }
        if (!item.hasAltResolveInfo() || item.showAltResolveInfo(null, view, false, listener) == null) {
            if (listener != null) {
                listener.onSelected(item);
            }
        }
    }

    /**
     * Shows the activity's icon, replacing any image request still bound to the view.
     */
    public void loadIcon(PackageManager pm, ImageView imageView, RequestManager requestManager) {
        requestManager.clear(imageView);
        Drawable icon = resolveInfo != null ? resolveInfo.loadIcon(pm) : null;
        imageView.setImageDrawable(icon);
    }

    /**
     * Frees the icon of a recycled cell.
     */
    public static void recycleLabel(ImageView imageView, RequestManager requestManager) {
        requestManager.clear(imageView);
        imageView.setImageDrawable(null);
    }

    /**
     * Loads and keeps the activity's label; later calls reuse it.
     */
    public CharSequence loadLabel(PackageManager pm) {
        CharSequence result = label;
        if (result == null) {
            result = resolveInfo != null ? resolveInfo.loadLabel(pm) : getPackageName();
            label = result;
        }
        return result;
    }

    public void loadLabel(PackageManager pm, TextView textView) {
        textView.setText(loadLabel(pm));
    }

    @Override
    public String toString() {
        return "AppShareItem{" + getPackageNameOrNull() + '/' + getClassName() + ", kind=" + kind
                + ", provider=" + provider + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Alternatives and the loaded label are not parceled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeParcelable(kind, flags);
        dest.writeParcelable(resolveInfo, flags);
    }

    protected AppShareItem(Parcel in) {
        provider = in.readString();
        kind = in.readParcelable(ProcessingResultEvent.Kind.class.getClassLoader());
        resolveInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
    }

    public static final Creator<AppShareItem> CREATOR = new Creator<AppShareItem>() {
        @Override
        public AppShareItem createFromParcel(Parcel source) {
            return new AppShareItem(source);
        }

        @Override
        public AppShareItem[] newArray(int size) {
            return new AppShareItem[size];
        }
    };
}
