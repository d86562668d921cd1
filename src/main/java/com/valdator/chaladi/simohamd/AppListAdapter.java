/*
 * Binds a list of AppInfo entries to rows of the layout_package layout, one row per entry, each
 * showing that entry's label and icon. A row view is inflated only when the list offers no view to
 * recycle. Its two child views are then looked up once and kept in a ViewHolder tag, so recycled
 * rows skip findViewById.
 */
package com.valdator.chaladi.simohamd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppInfo> {

    /**
     * The same list handed to the superclass; getView reads entries from it by position.
     */
    private List<AppInfo> apps;

    public AppListAdapter(Context context, List<AppInfo> appList) {
        super(context, R.layout.layout_package, appList);
        apps = appList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        AppInfo app = apps.get(position);
        View rowView = view;
        // reuse views
        if (rowView == null) {
            // Inflates through the shared inflater from MainApplication instead of the adapter's
            // context, so MainApplication.onCreate must have run before any row is drawn.
            LayoutInflater inflater = MainApplication.getLayoutInflater();
            rowView = inflater.inflate(R.layout.layout_package, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            if (rowView != null) {
                viewHolder.iconView = rowView.findViewById(R.id.appIconImageView);
                viewHolder.labelView = rowView.findViewById(R.id.labelTextView);
                rowView.setTag(viewHolder);
            }
        }

        // fill data
        ViewHolder holder = (ViewHolder)rowView.getTag();
        holder.labelView.setText(app.label);
        holder.iconView.setImageDrawable(app.icon);

        return rowView;
    }

    private static class ViewHolder {
        public TextView labelView;
        public ImageView iconView;
    }
}
