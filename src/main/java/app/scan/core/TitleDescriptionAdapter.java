/*
 * Shows list rows with a title, a description and a call-to-action text, taken by position from
 * three parallel lists. The constructor copies all three lists. The caller's titles list is still
 * handed to ArrayAdapter, which uses it for the row count.
 */
package app.scan.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;

import java.util.ArrayList;

public class TitleDescriptionAdapter extends ArrayAdapter {
    public Context context;
    public ArrayList<String> titles = new ArrayList<>();
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> actions = new ArrayList<>();

    public TitleDescriptionAdapter(Context context, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<String> actions) {
        super(context, LayoutRes.arraylist_with_description, titles);

        this.context = context;
        // descriptions and actions must be at least as long as titles, or this loop throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < titles.size(); i++) {
            this.titles.add(titles.get(i));
            this.descriptions.add(descriptions.get(i));
            this.actions.add(actions.get(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row, and convertView is never used.
        View rowView = inflater.inflate(LayoutRes.arraylist_with_description, parent, false);
        TextView titleView = (TextView) rowView.findViewById(IdRes.aL_title);
        TextView descriptionView = (TextView) rowView.findViewById(IdRes.aL_description);
        TextView actionView = (TextView) rowView.findViewById(IdRes.aL_call_to_action);

        titleView.setText(titles.get(position));
        descriptionView.setText(descriptions.get(position));
        actionView.setText(actions.get(position));

        return rowView;
    }

}
