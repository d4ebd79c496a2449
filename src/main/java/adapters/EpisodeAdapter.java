/*
 * Shows a grid of title/poster entries and lets a search narrow it by title. The constructor and
 * every filter result go through show(), which sets both the per-instance shown list and the
 * static items field, so other code can read the currently drawn list by grid position. Filtering
 * always starts from the caller's full list held in all, and an empty query hands back that same
 * list. Each cell also marks whether its title appears in the "WATCHED" string in the app's
 * preferences.
 */
package adapters;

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
 * Grid of {title, href, poster} entries. {@link #items} is always the list shown by the grid drawn
 * last: the caller's own list until a search filters it, then the matches. Grid positions index it.
 */
public class EpisodeAdapter extends BaseAdapter implements Filterable {
    /**
     * Static and shared by every instance, so it holds whichever adapter last ran show(); readers
     * index it with the position the grid reports.
     */
    public static ArrayList<HashMap<String, String>> items;
    /**
     * The caller's list, never replaced; every search filters from it and an empty search returns
     * it unchanged.
     */
    private final ArrayList<HashMap<String, String>> all;
    private ArrayList<HashMap<String, String>> shown;
    private final Context context;
    private final int cell;
    private final int watchedBox;

    public EpisodeAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this(context, list, R.layout.episode_item, R.id.listblock);
    }

    /** For grids whose cell layout (with itemTitle and itemPoster) names its watched box otherwise. */
    protected EpisodeAdapter(Context context, ArrayList<HashMap<String, String>> list, int cell, int watchedBox) {
        this.context = context;
        this.all = list;
        this.cell = cell;
        this.watchedBox = watchedBox;
        show(list);
    }

    /** Makes list the one shown. */
    protected void show(ArrayList<HashMap<String, String>> list) {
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
        // The position is the id, so ids are only stable until the shown list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled in place; only a missing one is inflated from the cell
        // layout chosen in the constructor.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(cell, parent, false);
        // A screen shown again (Back) makes its own list the shown one again.
        show(shown);
        HashMap<String, String> item = shown.get(position);
        String title = item.get("title");
        ((TextView) view.findViewById(R.id.itemTitle)).setText(title);
        Glide.with(context).load(item.get("poster")).into((ImageView) view.findViewById(R.id.itemPoster));
        // Watched titles are kept as one string, each title wrapped in newlines; for example
        // "\nPilot\nFinale\n" marks "Pilot" as seen, while the title "Pilot 2" would not match.
        String watched = context.getSharedPreferences(context.getPackageName(), 0).getString("WATCHED", null);
        boolean seen = watched != null && title != null && watched.contains("\n" + title + "\n");
        View box = view.findViewById(watchedBox);
        // A cell whose layout has no view with the watched-box id skips the mark.
        if (box != null) {
            box.setVisibility(seen ? View.VISIBLE : View.INVISIBLE);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<HashMap<String, String>> found = new ArrayList<>();
                // Matching is case-insensitive: query "Ep" becomes "ep" and matches the title
                // "Episode 1".
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                for (HashMap<String, String> item : all) {
                    String title = item.get("title");
                    if (query.isEmpty() || (title != null && title.toLowerCase().contains(query))) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                // The empty query returns all itself rather than the copy, so clearing the search
                // puts back the caller's own list.
                results.values = query.isEmpty() ? all : found;
                results.count = ((ArrayList<?>) results.values).size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering, so swapping the list and redrawing
                // happen together.
                show((ArrayList<HashMap<String, String>>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
