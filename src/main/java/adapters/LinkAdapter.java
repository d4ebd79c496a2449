/*
 * Fills the links grid of a title's dialog, one cell per link showing its "title" value. The
 * adapter reads the list it was given at each call, so the position a click reports indexes that
 * same list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The links of one title in a links dialog: each cell shows the link's label ("title").
 */
public class LinkAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> links;

    public LinkAdapter(Context context, ArrayList<HashMap<String, String>> links) {
        this.context = context;
        this.links = links;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell only gets its text replaced; a new one is inflated from the link cell
        // layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.link_item, parent, false);
        ((TextView) view.findViewById(R.id.linkTitle)).setText(links.get(position).get("title"));
        return view;
    }
}
