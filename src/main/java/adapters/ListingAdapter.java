package adapters;

import android.app.Activity;

import com.zalvonor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The season and listing grids: an {@link EpisodeAdapter} whose watched box is checkboxBig.
 * {@link #items} is the list shown.
 */
public class ListingAdapter extends EpisodeAdapter {
    public ListingAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        super(activity, list, R.layout.listing_item, R.id.checkboxBig);
    }
}
