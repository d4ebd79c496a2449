package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of section categories, each a {title, href, poster} entry. {@link #listings} is always the
 * list shown: the caller's own list until a search filters it, then the matches. Grid positions
 * index it.
 */
public class CategoryAdapter extends BaseAdapter implements Filterable {
    public static ArrayList<HashMap<String, String>> listings;
    private final ArrayList<HashMap<String, String>> all;
    private final Context context;

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.all = list;
        listings = list;
    }

    @Override
    public int getCount() {
        return listings.size();
    }

    @Override
    public Object getItem(int position) {
        return listings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
        HashMap<String, String> item = listings.get(position);
        ((TextView) view.findViewById(R.id.categoryTitle)).setText(item.get("title"));
        Glide.with(context).load(item.get("poster")).into((ImageView) view.findViewById(R.id.categoryPoster));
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
                listings = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
