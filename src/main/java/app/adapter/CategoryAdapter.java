package app.adapter;

import android.content.Context;
import android.view.View;

import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.EpisodeAdapter;

/**
 * Grid of section categories: an {@link EpisodeAdapter} with no watched box. {@link #listings} is
 * always the list shown: the caller's own list until a search filters it, then the matches.
 */
public class CategoryAdapter extends EpisodeAdapter {
    public static ArrayList<HashMap<String, String>> listings;

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        super(context, list, R.layout.category_item, View.NO_ID);
    }

    @Override
    protected void show(ArrayList<HashMap<String, String>> list) {
        super.show(list);
        listings = list;
    }
}
