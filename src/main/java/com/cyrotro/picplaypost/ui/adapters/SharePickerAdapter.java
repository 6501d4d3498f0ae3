/*
 * Lists the apps that can receive a share, one item_picker_share row per ResolveInfo. When no row
 * is recycled, getView inflates one and gives it a SharePickerAdapter$RowClickListener. It then
 * stores the position in the row's tag and fills in the app's label and icon from the
 * PackageManager. The click listener reads that tag, vibrates through the adapter's vibrator, and
 * forwards the matching ResolveInfo to the SharePickerAdapter$OnItemClicked listener.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.china.R;

import java.util.List;

@SuppressWarnings("JavaDoc")
public class SharePickerAdapter extends ArrayAdapter<ResolveInfo> {
    SharePickerAdapter$OnItemClicked itemClickListener;
    private LayoutInflater inflater;
    /**
     * Shared with SharePickerAdapter$RowClickListener, which vibrates on every tap.
     */
    Vibrator vibrator;

    public SharePickerAdapter(Context context, int textViewResourceId, List<ResolveInfo> objects, SharePickerAdapter$OnItemClicked listener) {
        super(context, textViewResourceId, objects);

        this.itemClickListener = listener;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.vibrator = (Vibrator)this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Failures are logged under "PickerAdapter", and the row is returned without label or icon.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            try {
                convertView = this.inflater.inflate(R.layout.item_picker_share, parent, false);
                // The tag set here is replaced below on every bind, whether the row is new or
                // recycled.
                convertView.setTag(new Integer(position));
                convertView.setOnClickListener(new SharePickerAdapter$RowClickListener(this));
            } catch (Exception e) {
                Log.e("PickerAdapter", e.getMessage());
                return convertView;
            }
        }

        try {
            // Recycled views must point at the position they now show
            convertView.setTag(Integer.valueOf(position));
            // Undoes the dimming that SharePickerAdapter$RowClickListener applies when a row is
            // tapped.
            convertView.setAlpha(1.0f);
            ResolveInfo info = getItem(position);
            // The label and icon are looked up by the package of the resolved activity, so two
            // entries from one app show the same name and icon.
            String packageName = info.activityInfo.packageName;
            PackageManager pm = this.getContext().getPackageManager();
            // This throws if the package is no longer installed. The catch below then clears the
            // row's old label and icon, so it shows no other app.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            String appName = (String)pm.getApplicationLabel(appInfo);
            TextView textView = (TextView)convertView.findViewById(R.id.idIPSTextView);
            textView.setText(appName);
            Drawable appIcon = pm.getApplicationIcon(packageName);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.idIPSImageView);
            imageView.setImageDrawable(appIcon);
        } catch (Exception e) {
            Log.e("PickerAdapter", e.getMessage());
            ((TextView)convertView.findViewById(R.id.idIPSTextView)).setText(null);
            ((ImageView)convertView.findViewById(R.id.idIPSImageView)).setImageDrawable(null);
            return convertView;
        }

        return convertView;
    }
}
