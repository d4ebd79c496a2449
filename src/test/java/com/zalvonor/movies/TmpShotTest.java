package com.zalvonor.movies;

import static com.zalvonor.movies.StandIn.click;
import static com.zalvonor.movies.StandIn.waitFor;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TmpShotTest {
    static void shot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/h6_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        String base = StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieListings.class)
                .putExtra("URI", base + "/api/movies/action.xml").putExtra("CAT_THUMB", base + "/api/Images/cat.png");
        MovieListings screen = Robolectric.buildActivity(MovieListings.class, intent).setup().get();
        waitFor(() -> MovieListings.movieGrid.getAdapter() != null);
        waitFor(() -> false);
        shot(screen.getWindow().getDecorView(), "movies");
        click(MovieListings.movieGrid, 0);
        waitFor(() -> false);
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "dialog");
    }
}
