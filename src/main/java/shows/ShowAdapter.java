package shows;

import android.app.Activity;

import com.zalvonor.R;

import java.util.ArrayList;

import adapters.EpisodeAdapter;

/**
 * Grid of catch-up shows: an {@link EpisodeAdapter} whose watched box is watchedCheck. {@link #items}
 * is the caller's own list object, so rows the caller appends show after notifyDataSetChanged().
 */
public class ShowAdapter extends EpisodeAdapter {
    @SuppressWarnings("unchecked")
    public ShowAdapter(Activity activity, ArrayList list) {
        super(activity, list, R.layout.show_item, R.id.watchedCheck);
    }
}
