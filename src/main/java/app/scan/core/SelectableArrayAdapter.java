/*
 * Array adapter that draws the row at selectedPosition in bold and every other TextView row in the
 * normal style.
 */
package app.scan.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvonix.scanwritr.AppUtils;

public class SelectableArrayAdapter extends ArrayAdapter {
    /**
     * -1 matches no row, so all rows are normal until a position is set.
     */
    public int selectedPosition = -1;

    public SelectableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * The list is not refreshed here; rows show the change the next time getView runs for them.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        try {
            if (view != null) {
                if (view instanceof TextView) {
                    // Both branches set the typeface because a recycled convertView may still be
                    // bold from an earlier selected row.
                    if (position == selectedPosition) {
                        ((TextView) view).setTypeface(null, Typeface.BOLD);
                    } else {
                        ((TextView) view).setTypeface(null, Typeface.NORMAL);
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }

        return view;
    }
}
