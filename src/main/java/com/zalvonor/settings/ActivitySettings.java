/*
 * Runs a settings screen whose rows and dialogs read and write one SharedPreferences store named
 * after the package. onCreate must run first, because it assigns prefs, the static appContext and
 * the layout views that every listener and dialog later uses. Choosing a player starts with a
 * network fetch, goes through Jsoup XML parsing into a static list, and the grid adapter and grid
 * listeners then share that list by position. Update checks load two values from Firebase Remote
 * Config into AppGlobals, compare the version string with the installed one, and may replace the
 * whole screen with an update layout.
 */
package com.zalvonor.settings;

import com.bumptech.glide.request.target.Target;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.bumptech.glide.request.RequestListener;
import org.jsoup.parser.Parser;
import com.bumptech.glide.load.DataSource;
import callbacks.PinCallback;
import com.bumptech.glide.load.engine.GlideException;
import adapters.LinkAdapter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import common.AppGlobals;
import common.PageFetcher;
import callbacks.LoadCallback;
import app.media.XmlTemplates;
import updater.AppUpdater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvonor.R;
import com.zalvonor.realdebrid.Rd_Login;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The static fields below are shared by every instance of this activity and keep their values
 * after an instance is destroyed.
 */
public class ActivitySettings extends AppCompatActivity {

    /**
     * Assigned in onCreate, and every dialog and listener that reads or writes a preference relies
     * on that, so showPinEntryDialog, showSetPinDialog, showPlayerDialog and clearFavourites must
     * only run after onCreate.
     */
    SharedPreferences prefs;
    /**
     * Read once in onCreate, only to choose the starting label of the adult row; the click handler
     * reads the preference again into a local of the same name, so this field does not follow
     * later changes.
     */
    Boolean adultEnabled;
    /**
     * Map keys the grid listeners use; showPlayerDialog(String) stores each parsed item under the
     * same literal "title" and "poster", so changing a value here without changing those puts
     * makes the listeners read null.
     */
    public static String titleKey = "title";
    public static String posterKey = "poster";
    /**
     * Raw list of HashMap entries, one per feed item, replaced by a new list on each
     * showPlayerDialog(String) call; the grid listeners index it by position, so it must stay in
     * the same order as the adapter built from it.
     */
    public static ArrayList items;
    /**
     * Replaced together with adapter each time the player dialog is built.
     */
    public static GridView gridView;
    public static LinkAdapter adapter;
    /**
     * Set to the activity itself in onCreate and used for toasts and package lookups; because it
     * is static, it refers to the most recently created instance.
     */
    static Context appContext;
    /**
     * Reassigned to the default Firebase instance at the start of each update check, and read
     * later inside that check's completion listener.
     */
    private FirebaseRemoteConfig remoteConfig;
    TextView rdStatusText;
    /**
     * Preference keys of the ten per-section favourites lists; clearFavourites removes each of
     * them, so the names must match the keys under which those lists are stored.
     */
    String liveTvXmlKey = "LIVE_TV_XML";
    String moviesXmlKey = "MOVIES_XML";
    String docsXmlKey = "DOCS_XML";
    String standupXmlKey = "STANDUP_XML";
    String toonsXmlKey = "TOONS_XML";
    String radioXmlKey = "RADIO_XML";
    String musicXmlKey = "MUSIC_XML";
    String showsXmlKey = "SHOWS_XML";
    String seasonsXmlKey = "SEASONS_XML";
    String toonsSeasonsXmlKey = "TOONS_SEASONS_XML";

    /**
     * Returns true when getPackageInfo finds the named package and false when it throws
     * NameNotFoundException; flags 0 request no extra details, because only the package's
     * existence matters.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows a masked four-digit prompt. A correct entry turns ADULTENABLED on, closes the dialog
     * and relabels the adult row. A wrong or short entry only shows a toast and leaves the dialog
     * open for another try.
     */
    public void showPinEntryDialog(final Context context, final PinCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.pin_popup);
        // Wrap-content sizing makes the dialog fit its layout instead of taking the theme's
        // default width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText pinEditText = dialog.findViewById(R.id.pin_input);
        // setInputType sets a numeric password variation. setRawInputType then switches the
        // keyboard class to phone, giving a digit pad, without changing the transformation. The
        // explicit PasswordTransformationMethod masks each typed digit.
        pinEditText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        pinEditText.setTransformationMethod(new PasswordTransformationMethod());

        TextView descText = dialog.findViewById(R.id.desc_text);
        LinearLayout cancelBtn = dialog.findViewById(R.id.cancel_button);
        LinearLayout confirmBtn = dialog.findViewById(R.id.confirm_button);

        descText.setText("Please enter your 4 digit pin below");

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPin = pinEditText.getText().toString();
                // Length is checked before the comparison, so "123" and "12345" get the same toast
                // as a wrong PIN; only exactly four characters reach the stored-PIN test.
                if (enteredPin.length() == 4) {
                    // Retrieve the stored PIN
                    String storedPin = prefs.getString("ADULTPIN", "0000"); // Default is "0000"

                    // Check if the entered PIN matches the stored PIN
                    if (enteredPin.equals(storedPin)) {
                        // PIN matches, enable adult content
                        prefs.edit().putBoolean("ADULTENABLED", true).apply();
                        Toast.makeText(context, "XXX content is now enabled", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Looked up on the activity rather than the dialog, because the label
                        // lives in the settings layout; this makes the row read "Disable" straight
                        // away without rebuilding the screen.
                        TextView adult_text = findViewById(R.id.xmsxxx);
                        adult_text.setText("Disable XXX Content");
                    } else {
                        // PIN does not match, show error
                        Toast.makeText(context, "Whoops Wrong Pin!!!!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // PIN is not 4 digits, show error
                    Toast.makeText(context, "Whoops Wrong Pin!!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Returns the installed app's versionName as plain text; both update checks compare it for
     * exact equality with the remote app_version.
     */
    public String getVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo.versionName;
    }

    /**
     * Second stage of an update check, reached from the update row when the first fetch returned
     * an empty URL or version. Unlike that caller, it ends with an error toast when the values are
     * empty, so one click retries at most once.
     */
    public void checkForUpdates(){
        // getInstance returns the shared default instance, so the settings applied below affect
        // every later fetch made through it.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Set the minimum fetch interval
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // With a 3600-second minimum interval, a fetch within an hour of the last successful one
        // is answered from cached values instead of the server, so a retry soon after may see the
        // same empty values.
        remoteConfig.setConfigSettingsAsync(configSettings);

        // fetchAndActivate runs asynchronously and this listener fires later, by default on the
        // main thread, which is why it can show toasts and swap the layout; the method itself
        // returns before any result is known.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // Remote Config getString gives an empty string for an undefined key, not null, so
                // the test below checks for emptiness.
                if (task.isSuccessful()) {
                    // Get values
                    AppGlobals.updateUrl = remoteConfig.getString("update_url");
                    AppGlobals.appVersion = remoteConfig.getString("app_version");

                    // Ensure values are not empty
                    if (!TextUtils.isEmpty(AppGlobals.updateUrl) && !TextUtils.isEmpty(AppGlobals.appVersion)) {
                        // Check the version
                        if (AppGlobals.appVersion.equals(getVersionName())) {
                            // Equality is exact text. A remote "1.4" against an installed "1.4"
                            // shows this toast. A remote "1.4.0" against "1.4", or any remote
                            // value that differs from the installed one, opens the update screen.
                            Toast.makeText(ActivitySettings.this, "You are using the latest version", Toast.LENGTH_SHORT).show();
                        } else {
                            // Show the update screen
                            showUpdateScreen();
                        }
                    } else {
                        // Empty again: tell the user instead of fetching once more
                        Toast.makeText(ActivitySettings.this, "There was an error checking for updates!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ActivitySettings.this, "There was an error checking for updates!", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }


    /**
     * Stores a new four-digit PIN under ADULTPIN. Cancelling writes "0000", which the adult row
     * treats as no PIN set, so the next click on that row opens this dialog again; typing "0000"
     * as the new PIN has the same effect.
     */
    public void showSetPinDialog(final Context context, final PinCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.pin_popup);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText pinEditText = dialog.findViewById(R.id.pin_input);
        pinEditText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        pinEditText.setTransformationMethod(new PasswordTransformationMethod());

        TextView descText = dialog.findViewById(R.id.desc_text);
        LinearLayout cancelBtn = dialog.findViewById(R.id.cancel_button);
        LinearLayout confirmBtn = dialog.findViewById(R.id.confirm_button);

        descText.setText("Due to the Content of the XXX Section, A 4 Digit Pin has to be set!\nPlease enter your new pin below");

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPin = pinEditText.getText().toString();
                // Only the length is checked, so any four characters the keypad allows are saved
                // as typed, without a second confirmation entry.
                if (enteredPin.length() == 4) {
                    prefs.edit().putString("ADULTPIN", enteredPin).apply();
                    Toast.makeText(context, "PIN SET", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "PIN MUST BE 4 DIGITS", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                prefs.edit().putString("ADULTPIN", "0000").apply();
                Toast.makeText(context, "PIN NOT SET DEFAULT IS 0000", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * Loads the player list asynchronously from AppGlobals.feedUrl and passes the raw text to the
     * overload below on success; a failed load only shows a toast and opens no dialog.
     */
    public void showPlayerDialog() {
        PageFetcher.fetch(AppGlobals.feedUrl, new LoadCallback() {
            @Override
            public void onSuccess(String feed) {
                showPlayerDialog(feed);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ActivitySettings.this, "The player list could not be loaded", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses the feed as XML, refills the static items list, then builds and shows the player
     * picker. Each item element becomes a map holding title, href and poster, taken from the text
     * of its title, link and thumbnail children. A feed with no item elements still opens the
     * dialog, with an empty grid.
     */
    public void showPlayerDialog(String feed) {

        items = new ArrayList();

        // The XML parser is needed because jsoup's HTML parser treats link as an empty void tag
        // and would drop its text. The empty base URI means relative URLs are not resolved.
        for (Element el : Jsoup.parse(feed, "", Parser.xmlParser()).select("item")) {

            HashMap obj = new HashMap<>();

            // Only the first matching child of each kind is used; any extra title, link or
            // thumbnail elements inside one item are ignored.
            Element titleElement = el.select("title").first();
            Element linkElement = el.select("link").first();
            Element posterElement = el.select("thumbnail").first();

            String title = titleElement.text();
            String link = linkElement.text();
            String poster = posterElement.text();

            obj.put("title", title);
            obj.put("href", link);
            obj.put("poster", poster);
            items.add(obj);

        }


        final Dialog settingsDialog = new Dialog(this, R.style.CustomDialogTheme);
        settingsDialog.setContentView(R.layout.settings_centre);
        settingsDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridView = (GridView) settingsDialog.findViewById(R.id.recyclerview_id);
        // The adapter is built over the same list object, so a grid position equals a list index
        // in the listeners below.
        adapter = new LinkAdapter(this, items);
        gridView.setAdapter(adapter);
        ProgressBar pb_loader = (ProgressBar) settingsDialog.findViewById(R.id.pbr_loader);
        // The spinner and refresh button from the shared settings_centre layout are hidden,
        // because the list is already complete when this code runs.
        pb_loader.setVisibility(View.INVISIBLE);
        ImageButton rfrsh_btn = (ImageButton) settingsDialog.findViewById(R.id.refresh_button);
        rfrsh_btn.setVisibility(View.GONE);

        TextView page_title = (TextView) settingsDialog.findViewById(R.id.page_title);
        page_title.setText("Select A Default Player!");

        TextView tv_title = (TextView) settingsDialog.findViewById(R.id.tv_title);
        tv_title.setText("Please Choose Your Player!");
        gridView.setSelection(0);

        // Shows the internal player image before any item is selected. Both listener methods
        // return false, so Glide still applies its normal success and failure handling to the
        // view.
        Glide.with(this)
                .load(XmlTemplates.baseUrl + "/api/Images/internal_player.png")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into((ImageView) settingsDialog.findViewById(R.id.POSTERTHUMB));

        // Fires when selection moves by focus, such as with a D-pad, not on a tap, and replaces
        // the preview with the selected item's poster.
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> hMap = (HashMap<String, String>) items.get(position);

                String mPoster = hMap.get(posterKey);

                Glide.with(ActivitySettings.this).load(mPoster).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into((ImageView) settingsDialog.findViewById(R.id.POSTERTHUMB));


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        // The favourite checkbox and its label from the shared layout are hidden, since choosing a
        // player has nothing to mark as a favourite.
        CheckBox chk_subs = settingsDialog.findViewById(R.id.FAVOURITE);
        chk_subs.setVisibility(View.GONE);
        TextView favouritetext = settingsDialog.findViewById(R.id.favourite_text);
        favouritetext.setVisibility(View.GONE);


        // Focus moves to the grid before the dialog shows, so key or remote navigation starts
        // inside the list and drives the selection listener.
        gridView.requestFocus();
        settingsDialog.show();

        // Maps the clicked title to a package name saved under PLAYER, matching substrings in a
        // fixed order: "Internal", then "Free", then "Pro", then the last name. A title like "Pro
        // Free" therefore takes the "Free" branch. For an external player that is not installed, a
        // store details intent opens and PLAYER keeps its old value. Only when no activity handles
        // that intent, or the title matches nothing, does PLAYER fall back to the internal player.
        // The dialog closes in every case.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> hMap = (HashMap<String, String>) items.get(position);

                String player = hMap.get(titleKey);

                if (player.contains("Internal")) {
                    player = "com.internal.player";
                    prefs.edit().putString("PLAYER", player).apply();
                    Toast.makeText(appContext, "Internal Player Is Set To Default Player", Toast.LENGTH_LONG).show();
                } else if (player.contains("Free")) {
                    // Installation is checked by package name, so PLAYER ends up holding either a
                    // real package name or the internal marker.
                    if (isPackageInstalled("com.mxtech.videoplayer.ad", appContext.getPackageManager())) {
                        player = "com.mxtech.videoplayer.ad";
                        prefs.edit().putString("PLAYER", player).apply();
                        Toast.makeText(appContext, "MX Player (Free) Is Set To Default Player", Toast.LENGTH_LONG).show();
                    } else {
                        // startActivity throws ActivityNotFoundException when nothing on the
                        // device handles the store URI; the catch turns that into the
                        // internal-player fallback.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(appContext, "MX Player Is Not Installed! Please Install Mx Player From Your Devices App Store", Toast.LENGTH_LONG).show();
                            prefs.edit().putString("PLAYER", "com.internal.player").apply();
                        }
                    }
                } else if (player.contains("Pro")) {
                    if (isPackageInstalled("com.mxtech.videoplayer.pro", appContext.getPackageManager())) {
                        player = "com.mxtech.videoplayer.pro";
                        prefs.edit().putString("PLAYER", player).apply();
                        Toast.makeText(appContext, "MX Player (Pro) Is Set To Default Player", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.pro"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(appContext, "MX Player Pro Is Not Installed! Please Install Mx Player From Your Devices App Store", Toast.LENGTH_LONG).show();
                            prefs.edit().putString("PLAYER", "com.internal.player").apply();
                        }
                    }
                } else if (player.contains("VLC")) {
                    if (isPackageInstalled("org.videolan.vlc", appContext.getPackageManager())) {
                        player = "org.videolan.vlc";
                        prefs.edit().putString("PLAYER", player).apply();
                        Toast.makeText(appContext, "VLC Player Is Set To Default Player", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=org.videolan.vlc"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(appContext, "VLC Player Is Not Installed! Please Install Mx Player From Your Devices App Store", Toast.LENGTH_LONG).show();
                            prefs.edit().putString("PLAYER", "com.internal.player").apply();
                        }
                    }
                } else {
                    prefs.edit().putString("PLAYER", "com.internal.player").apply();
                    Toast.makeText(appContext, "Something Went Wrong Setting Internal Player As Default", Toast.LENGTH_LONG).show();
                }
                settingsDialog.dismiss();
            }
        });


    }

    /**
     * Shows the changelog layout with a cancel button as its only way to close.
     */
    public void showScrollableDialog(final Context context, final PinCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.night_popup);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout cancelBtn = dialog.findViewById(R.id.cancel_button);
        TextView scrollable_text = dialog.findViewById(R.id.scrollview);

        // ScrollingMovementMethod lets long text scroll inside the TextView itself, without a
        // surrounding ScrollView.
        scrollable_text.setMovementMethod(new ScrollingMovementMethod());
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Replaces the activity's whole content with the update layout, so the settings rows and their
     * listeners are gone until the activity is created again. The text uses AppGlobals.appVersion
     * and the button passes AppGlobals.updateUrl to AppUpdater, so an update check must have
     * filled both values first.
     */
    public void showUpdateScreen() {
        setContentView(R.layout.update_screen_layout);

        RelativeLayout update_button = (RelativeLayout) findViewById(R.id.update_button_id);
        TextView updateText = (TextView) findViewById(R.id.updateurl);
        // The remote version is inserted into the file name, so app_version "2.1" produces a name
        // ending in -2.1.apk.
        updateText.setText("Direct apk link please use\n\nhttps://downloads.example/download/MediaHub-App-" + AppGlobals.appVersion + ".apk\n\nOr you can use the Update Now button to automatically update.");

        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the update from the remote update URL
                new AppUpdater(ActivitySettings.this, "Media Hub")
                        .startUpdate(AppGlobals.updateUrl);
            }
        });

    }

    /**
     * Removes each of the ten favourites keys, since putString with a null value acts as remove,
     * so later reads return their defaults. Each key gets its own asynchronous apply, and the
     * toast appears once all are queued.
     */
    public void clearFavourites(){
        prefs.edit().putString(liveTvXmlKey, null).apply();
        prefs.edit().putString(moviesXmlKey, null).apply();
        prefs.edit().putString(docsXmlKey, null).apply();
        prefs.edit().putString(standupXmlKey, null).apply();
        prefs.edit().putString(toonsXmlKey, null).apply();
        prefs.edit().putString(radioXmlKey, null).apply();
        prefs.edit().putString(musicXmlKey, null).apply();
        prefs.edit().putString(showsXmlKey, null).apply();
        prefs.edit().putString(seasonsXmlKey, null).apply();
        prefs.edit().putString(toonsSeasonsXmlKey, null).apply();
        Toast.makeText(appContext, "All Favourites Cleared!", Toast.LENGTH_LONG).show();

    }

    /**
     * Holds only static helpers; declaring it abstract stops it from being instantiated directly.
     */
    public static abstract class CacheCleaner {

        /**
         * Deletes the whole app cache tree, the cache directory included, and discards both the
         * boolean result and any exception, so the caller gets no result back.
         */
        public static void clearCache(Context context) {
            try {
                deleteRecursively(context.getCacheDir());
            } catch (Exception ex) {
            }
        }

        /**
         * Deletes depth first, because File.delete removes a directory only when it is empty. It
         * stops at the first child that fails and returns false, leaving the later siblings and
         * the directory in place. Example: a directory holding one file and one empty folder
         * deletes the file (true), then the folder (true), then itself (true). Null, or a path
         * that is neither a file nor a directory, returns false.
         */
        public static boolean deleteRecursively(File fileOrDirectory) {
            if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; (i < children.length); i++) {
                    boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
                    if (!success) {
                        return false;
                    }
                }
                // Reached only after every child was deleted, so the directory is empty when this
                // runs.
                return fileOrDirectory.delete();
            } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
                return fileOrDirectory.delete();
            } else {
                return false;
            }
        }
    }


    /**
     * Builds the screen, loads every saved setting into its checkbox or label, and wires each row
     * to its action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        // requestWindowFeature must come before setContentView, or the framework throws; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);
        // Private store named after the package; every setting on this screen and in its dialogs
        // reads and writes here.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        RelativeLayout autolayout = (RelativeLayout) findViewById(R.id.auto_layout);
        CheckBox chk_auto = autolayout.findViewById(R.id.alwaysshow);

        RelativeLayout adultlayout = (RelativeLayout) findViewById(R.id.adult_layout);
        TextView adult_text = findViewById(R.id.xmsxxx);

        RelativeLayout changelogt_layout = (RelativeLayout) findViewById(R.id.changelog_layout);

        RelativeLayout update_layout = (RelativeLayout) findViewById(R.id.update_layout);

        RelativeLayout backwardsLayout = (RelativeLayout) findViewById(R.id.backwards_layout);
        CheckBox chk_backwards = backwardsLayout.findViewById(R.id.chk_bkwd);

        rdStatusText = (TextView) findViewById(R.id.rd_status_text);

        RelativeLayout pagecount5 = (RelativeLayout) findViewById(R.id.pagecount5);
        RelativeLayout pagecount10 = (RelativeLayout) findViewById(R.id.pagecount10);
        RelativeLayout pagecount15 = (RelativeLayout) findViewById(R.id.pagecount15);
        RelativeLayout pagecount20 = (RelativeLayout) findViewById(R.id.pagecount20);
        RelativeLayout pagecount25 = (RelativeLayout) findViewById(R.id.pagecount25);

        CheckBox chk5 = pagecount5.findViewById(R.id.pagecountcheck5);
        CheckBox chk10 = pagecount10.findViewById(R.id.pagecountcheck10);
        CheckBox chk15 = pagecount15.findViewById(R.id.pagecountcheck15);
        CheckBox chk20 = pagecount20.findViewById(R.id.pagecountcheck20);
        CheckBox chk25 = pagecount25.findViewById(R.id.pagecountcheck25);

        // PAGECOUNT defaults to 5. A stored value outside 5, 10, 15, 20 and 25, such as 12, ticks
        // the 5 box while the preference keeps 12 until a row is clicked.
        int pagecountint = prefs.getInt("PAGECOUNT", 5);
        if (pagecountint == 5) {
            chk5.setChecked(true);
        } else if (pagecountint == 10) {
            chk10.setChecked(true);
        } else if (pagecountint == 15) {
            chk15.setChecked(true);
        } else if (pagecountint == 20) {
            chk20.setChecked(true);
        } else if (pagecountint == 25) {
            chk25.setChecked(true);
        } else{
            chk5.setChecked(true);
        }

        // The label follows the static login flag as it stands when the activity is created.
        if (XmlTemplates.isLoggedIn){
            rdStatusText.setText("Real Debrid : Logout");
        }else{
            rdStatusText.setText("Real Debrid : Login");
        }
        // The five rows act as one radio group by hand: each click ticks its own box, clears the
        // other four and stores its number, so exactly one box is ticked after any click.
        pagecount5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk5.setChecked(true);
                chk10.setChecked(false);
                chk15.setChecked(false);
                chk20.setChecked(false);
                chk25.setChecked(false);

                prefs.edit().putInt("PAGECOUNT", 5).apply();
            }
        });

        pagecount10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk5.setChecked(false);
                chk10.setChecked(true);
                chk15.setChecked(false);
                chk20.setChecked(false);
                chk25.setChecked(false);
                prefs.edit().putInt("PAGECOUNT", 10).apply();
            }
        });

        pagecount15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk5.setChecked(false);
                chk10.setChecked(false);
                chk15.setChecked(true);
                chk20.setChecked(false);
                chk25.setChecked(false);
                prefs.edit().putInt("PAGECOUNT", 15).apply();
            }
        });

        pagecount20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk5.setChecked(false);
                chk10.setChecked(false);
                chk15.setChecked(false);
                chk20.setChecked(true);
                chk25.setChecked(false);
                prefs.edit().putInt("PAGECOUNT", 20).apply();
            }
        });

        pagecount25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk5.setChecked(false);
                chk10.setChecked(false);
                chk15.setChecked(false);
                chk20.setChecked(false);
                chk25.setChecked(true);
                prefs.edit().putInt("PAGECOUNT", 25).apply();
            }
        });


        adultEnabled = prefs.getBoolean("ADULTENABLED", false);
        if (adultEnabled == true) {
            adult_text.setText("Disable XXX Content");
        } else {
            adult_text.setText("Enable XXX Content");
        }


        // ATOZ and BACKWARDS are stored as the strings "true" and "false", not as booleans; when a
        // key has never been written, its box keeps the state the layout gives it.
        String storeChkAuto = prefs.getString("ATOZ", null);
        if (storeChkAuto != null) {
            if (storeChkAuto.equals("true")) {
                chk_auto.setChecked(true);
            } else {
                chk_auto.setChecked(false);
            }
        }

        String storeChkBwrd = prefs.getString("BACKWARDS", null);
        if (storeChkBwrd != null) {
            if (storeChkBwrd.equals("true")) {
                chk_backwards.setChecked(true);
            } else {
                chk_backwards.setChecked(false);
            }
        }

        changelogt_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScrollableDialog(ActivitySettings.this, null);
            }
        });

        // First stage of an update check. It uses the same fetch as checkForUpdates, but on empty
        // values it calls checkForUpdates once instead of showing a toast; that second attempt
        // reports an error if the values are still empty.
        update_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                // Set the minimum fetch interval
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();
                remoteConfig.setConfigSettingsAsync(configSettings);
                remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            // Get values
                            AppGlobals.updateUrl = remoteConfig.getString("update_url");
                            AppGlobals.appVersion = remoteConfig.getString("app_version");

                            // Ensure values are not empty
                            if (!TextUtils.isEmpty(AppGlobals.updateUrl) && !TextUtils.isEmpty(AppGlobals.appVersion)) {
                                // Check the version
                                if (AppGlobals.appVersion.equals(getVersionName())) {
                                    Toast.makeText(ActivitySettings.this, "You are using the latest version", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Show the update screen
                                    showUpdateScreen();
                                }
                            } else {
                                // Fetch values again if they are empty
                                checkForUpdates();
                            }
                        } else {
                            Toast.makeText(ActivitySettings.this, "There was an error checking for updates!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        // Three cases. If the PIN is still "0000", the set-PIN dialog opens. If a PIN is set and
        // content is on, content turns off at once without asking. If a PIN is set and content is
        // off, the PIN entry dialog opens. Only turning content on needs the PIN.
        adultlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String adultPin = prefs.getString("ADULTPIN", "0000");

                if (adultPin.equals("0000")) {
                    showSetPinDialog(ActivitySettings.this, null);
                } else {
                    // Retrieve the current value of ADULTENABLED from SharedPreferences
                    boolean adultEnabled = prefs.getBoolean("ADULTENABLED", false);

                    if (adultEnabled) {
                        // If ADULTENABLED is true, set it to false and update the TextView text
                        prefs.edit().putBoolean("ADULTENABLED", false).apply();
                        Toast.makeText(ActivitySettings.this, "XXX Content Disabled!", Toast.LENGTH_SHORT).show();
                        adult_text.setText("Enable XXX Content");
                    } else {
                        // If ADULTENABLED is false, show the PIN entry dialog
                        showPinEntryDialog(ActivitySettings.this, null);
                    }
                }
            }
        });
        TextView versionText = findViewById(R.id.app_version_name);
        versionText.setText("Media Hub App Version:  (Click To Check for Updates)");

        RelativeLayout clear_cache_layout = (RelativeLayout) findViewById(R.id.clear_cache_layout);
        // The toast appears before clearing and clearCache swallows exceptions, so the message
        // shows however much was actually removed.
        clear_cache_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(appContext, "Cache Data Cleared!", Toast.LENGTH_SHORT).show();
                CacheCleaner.clearCache(getApplicationContext());
            }
        });

        RelativeLayout clear_favourites_layout = (RelativeLayout) findViewById(R.id.clear_favourites_layout);
        clear_favourites_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFavourites();
            }
        });


        RelativeLayout faq_layout = (RelativeLayout) findViewById(R.id.faq_layout);
        faq_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_infoActivity = new Intent(ActivitySettings.this, Activity_Info.class);
                i_infoActivity.putExtra("key", "FAQ");
                startActivity(i_infoActivity);
            }
        });

        RelativeLayout privacy_layout = (RelativeLayout) findViewById(R.id.privacy_layout);
        privacy_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_infoActivity = new Intent(ActivitySettings.this, Activity_Info.class);
                i_infoActivity.putExtra("key", "PRIVACY");
                startActivity(i_infoActivity);
            }
        });


        RelativeLayout termsOfUse_layout = (RelativeLayout) findViewById(R.id.termsofuse_layout);
        termsOfUse_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_infoActivity = new Intent(ActivitySettings.this, Activity_Info.class);
                i_infoActivity.putExtra("key", "TERMS");
                startActivity(i_infoActivity);
            }
        });

        RelativeLayout about_layout = (RelativeLayout) findViewById(R.id.about_layout);
        about_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_infoActivity = new Intent(ActivitySettings.this, Activity_Info.class);
                i_infoActivity.putExtra("key", "ABOUT");
                startActivity(i_infoActivity);
            }
        });


        // Alphabetical and descending order exclude each other. Enabling one unticks the other and
        // writes "false" for it, while disabling one leaves the other unchanged. Both are saved as
        // the strings onCreate reads back.
        autolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same view as the outer chk_auto, looked up again from the row.
                CheckBox chk_auto = (CheckBox) autolayout.findViewById(R.id.alwaysshow);
                if (chk_auto.isChecked()) {
                    chk_auto.setChecked(false);
                    prefs.edit().putString("ATOZ", "false").apply();
                    Toast.makeText(appContext, "Alphabetical Order Disabled", Toast.LENGTH_LONG).show();
                } else {
                    chk_auto.setChecked(true);
                    chk_backwards.setChecked(false);
                    prefs.edit().putString("BACKWARDS", "false").apply();
                    prefs.edit().putString("ATOZ", "true").apply();
                    Toast.makeText(appContext, "Alphabetical Order Enabled", Toast.LENGTH_LONG).show();

                }
            }
        });

        backwardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk_backwards = (CheckBox) backwardsLayout.findViewById(R.id.chk_bkwd);
                if (chk_backwards.isChecked()) {
                    chk_backwards.setChecked(false);
                    prefs.edit().putString("BACKWARDS", "false").apply();
                    Toast.makeText(appContext, "Ascending Enabled", Toast.LENGTH_LONG).show();
                } else {
                    chk_backwards.setChecked(true);
                    chk_auto.setChecked(false);
                    prefs.edit().putString("ATOZ", "false").apply();
                    prefs.edit().putString("BACKWARDS", "true").apply();
                    Toast.makeText(appContext, "Descending Enabled", Toast.LENGTH_LONG).show();

                }
            }
        });


        // The feed is fetched again on every click, so the list reflects the feed as it is at that
        // moment.
        RelativeLayout playerlayout = (RelativeLayout) findViewById(R.id.player_layout);
        playerlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayerDialog();
            }
        });


        // When logged in, this blanks six stored credential strings, sets IS_RD_LOGGED_IN to
        // false, clears the shared static flag and relabels the row. When logged out, it starts
        // the login activity.
        RelativeLayout rdaccountlayout = (RelativeLayout) findViewById(R.id.rdaccount_layout);
        rdaccountlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (XmlTemplates.isLoggedIn) {
                    // Values are set to empty strings rather than removed, so later reads that
                    // pass a default get "" instead of that default.
                    prefs.edit().putString("CLIENT_ID", "").apply();
                    prefs.edit().putString("CLIENT_SECRET", "").apply();
                    prefs.edit().putString("DEVICE_CODE", "").apply();
                    prefs.edit().putString("ACCESS_TOKEN", "").apply();
                    prefs.edit().putString("REFRESH_TOKEN", "").apply();
                    prefs.edit().putString("TOKEN_TYPE", "").apply();
                    prefs.edit().putBoolean("IS_RD_LOGGED_IN", false).apply();
                    Toast.makeText(ActivitySettings.this, "Real Debrid Is Now Logged Out!", Toast.LENGTH_SHORT).show();
                    XmlTemplates.isLoggedIn = false;
                    rdStatusText.setText("Real Debrid : Login");
                } else {
                    Intent intent = new Intent(ActivitySettings.this, Rd_Login.class);
                    startActivity(intent);
                }

            }
        });

        RelativeLayout clear_watched_layout = (RelativeLayout) findViewById(R.id.clear_watched_data);
        clear_watched_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing null removes the WATCHED key, so later reads get their default value.
                prefs.edit().putString("WATCHED", null).apply();
                Toast.makeText(appContext, "All Watched Markers Cleared!", Toast.LENGTH_LONG).show();
            }
        });

    }


}
