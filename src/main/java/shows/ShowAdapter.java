package shows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of catch-up shows, each a {title, href, poster} map. {@link #items} is the caller's own list
 * object, so rows the caller appends show after {@link #notifyDataSetChanged()}. A row's
 * "watched" box shows when the title is in the WATCHED preference.
 */
public class ShowAdapter extends BaseAdapter {
    public static ArrayList items;
    private final ArrayList shown;
    private final Activity activity;

    public ShowAdapter(Activity activity, ArrayList list) {
        this.activity = activity;
        this.shown = list;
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
                : LayoutInflater.from(activity).inflate(R.layout.show_item, parent, false);
        HashMap item = (HashMap) shown.get(position);
        String title = (String) item.get("title");
        ((TextView) view.findViewById(R.id.showItemTitle)).setText(title);
        Glide.with(activity).load((String) item.get("poster")).into((ImageView) view.findViewById(R.id.showItemPoster));
        String watched = activity.getSharedPreferences(activity.getPackageName(), 0).getString("WATCHED", null);
        boolean seen = watched != null && title != null && watched.contains(title);
        ((CheckBox) view.findViewById(R.id.watchedCheck)).setVisibility(seen ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
