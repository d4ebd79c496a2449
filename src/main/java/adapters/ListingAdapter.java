package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of {title, href, poster} listing entries. {@link #items} is always the list shown by the grid
 * drawn last: the caller's own list until a search filters it, then the matches. Grid positions
 * index it.
 */
public class ListingAdapter extends BaseAdapter implements Filterable {
    public static ArrayList<HashMap<String, String>> items;
    private final ArrayList<HashMap<String, String>> all;
    private ArrayList<HashMap<String, String>> shown;
    private final Activity activity;

    public ListingAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        this.activity = activity;
        this.all = list;
        shown = list;
        items = list;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.listing_item, parent, false);
        // A screen shown again (Back) makes its own list the shown one again.
        items = shown;
        HashMap<String, String> item = shown.get(position);
        String title = item.get("title");
        ((TextView) view.findViewById(R.id.listingTitle)).setText(title);
        Glide.with(activity).load(item.get("poster")).into((ImageView) view.findViewById(R.id.listingPoster));
        String watched = activity.getSharedPreferences(activity.getPackageName(), 0).getString("WATCHED", null);
        boolean seen = watched != null && title != null && watched.contains(title);
        ((CheckBox) view.findViewById(R.id.checkboxBig)).setVisibility(seen ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<HashMap<String, String>> found = new ArrayList<>();
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                for (HashMap<String, String> item : all) {
                    String title = item.get("title");
                    if (query.isEmpty() || (title != null && title.toLowerCase().contains(query))) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = query.isEmpty() ? all : found;
                results.count = ((ArrayList<?>) results.values).size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (ArrayList<HashMap<String, String>>) results.values;
                items = shown;
                notifyDataSetChanged();
            }
        };
    }
}
