package com.zalvonor.main;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;

import com.zalvonor.App;
import com.zalvonor.R;

import api.ApiClient;

import callbacks.PinCallback;

import debrid.DebridAuth;

import app.home.HomeFragment;

import app.media.DebridHostsLoader;
import app.media.RemoteConfigFetcher;
import app.media.UiUtils;
import app.media.XmlTemplates;

import com.uwetrottmann.tmdb2.services.MoviesService;

import common.AppGlobals;

/**
 * Launcher screen. It starts the proxy service once notifications may be posted, shows the
 * changelog once per app version, restores the debrid login state and builds the movies service.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {


    /**
     * Replaced on every onCreate, so a recreated activity holds a new service rather than the
     * earlier one.
     */
    public static MoviesService moviesService;


    /**
     * Built when the class loads, so it keeps the TMDB key that XmlTemplates held at that moment;
     * later changes to tmdbApiKey do not reach it.
     */
    public static ApiClient api = new ApiClient(XmlTemplates.tmdbApiKey);


    boolean started = false;



    @Override
    public void onBackPressed() {

        // Back never closes the screen directly. The activity finishes only from the dialog's
        // cancel callback (Exit); confirming (Stay) closes the dialog and keeps the screen.
        UiUtils.showConfirmDialog(MainActivity.this, new PinCallback() {
            @Override
            public void onConfirm() {
                // do nothing
            }

            @Override
            public void onCancel() {
                finish();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The service starts either below, when the notification permission is held or not needed,
        // or later in onRequestPermissionsResult after a grant. Request code 1001 ties the two
        // together.
        com.zalvonor.App app = (com.zalvonor.App) getApplication();

        // Check if permission is already granted
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED) {

            // User allowed it; start the service immediately
            app.startProxyService();

        } else {

            // Permission not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Show the system prompt to ask the user
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            }
            else
            {
                // On Android 12 and below, notifications are allowed by default
                // so we can just start the service
                app.startProxyService();
            }
        }


        SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_layout);


        try
        {

            // Failures here are only printed, so the screen still loads.
            App.initDefaults();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // onResume hands the container a new HomeFragment too, so a first start does this twice.
        fragmentTransaction.replace(R.id.homeListContainer, new HomeFragment());
        fragmentTransaction.commit();



        String ver = "";

        try {
            PackageInfo pinfo;

            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Concatenation turns a null versionName into the text "null", and that text then
                // becomes the preference key.
                ver = "" + pinfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Every lookup failure shares this one key, so the changelog appears only once
                // across all of them.
                ver = "x.x.x";
            }

            // The changelog is shown once per app version
            // The version name itself is the preference key, so each new version starts unseen.
            boolean isShown = prefs.getBoolean(ver, false);
            if (!isShown) {

                UiUtils.showResultsDialog(MainActivity.this,MainActivity.this);
                // Marked as shown as soon as the dialog opens, not when the user closes it.
                prefs.edit().putBoolean(ver, true).apply();
            }


        } catch (Exception e) {
            Log.e("changelogDialog", "Exception " + e.getMessage());
        }


        try {

            boolean isRdLoggedIn = prefs.getBoolean("IS_RD_LOGGED_IN", false);


            if (isRdLoggedIn)
            {
                XmlTemplates.isLoggedIn = true;

                // The stored flag signs in unless no session is stored: initialize then throws and
                // the catch below signs out. The instance is built before the static call.
                new DebridAuth(MainActivity.this);
                DebridAuth.initialize();
                DebridHostsLoader.fetchHosts(XmlTemplates.debridHostsUrl, Request.Method.GET);


            }
            else
            {
                prefs.edit().putBoolean("IS_RD_LOGGED_IN", false).apply();
                XmlTemplates.isLoggedIn = false;


            }


        }
        catch (Exception e)
        {
            // Any failure in this block clears the stored flag, so the next launch starts logged
            // out.
            prefs.edit().putBoolean("IS_RD_LOGGED_IN", false).apply();
            XmlTemplates.isLoggedIn = false;

        }


        // The live players whose links play as "dlhd" and their referers; a failed fetch or a bad
        // value only toasts, and live links keep playing as "live_tv".
        new RemoteConfigFetcher(this).fetch((apiUrls, referers) -> {
            AppGlobals.apiUrls = apiUrls;
            AppGlobals.referers = referers;
        });

        // This client is separate from the static api field.
        ApiClient client = new ApiClient(XmlTemplates.tmdbApiKey);
        moviesService = client.moviesService();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            // An empty grantResults counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User clicked "Allow" on the popup,
                // now it is safe to start the service.
                ((com.zalvonor.App) getApplication()).startProxyService();
            } else {
                // User clicked "Deny"
                Toast.makeText(this, "Please grant Notification permission from App Settings", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        getSupportFragmentManager().beginTransaction().replace(R.id.homeListContainer, new HomeFragment()).commit();
    }


}
