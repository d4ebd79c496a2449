package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvonor.R;

import callbacks.PinCallback;

import config.BlockList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class containing helper methods for UI operations and domain validation.
 *
 * Provides methods for:
 * - Token expansion and string manipulation
 * - Domain pattern matching
 * - Dialog creation and display
 * - Blocked content detection
 * - Thread-safe UI operations
 */
public abstract class UiUtils {

    /**
     * Expands tokenized strings into their actual character values.
     *
     * Replaces encoded tokens with their corresponding characters for accessing
     * obfuscated values.
     *
     * @param string String containing tokens to expand
     * @return String with tokens replaced by actual characters
     */
    public static String expandTokens(String string) {

        // Each replace works on the output of the one before. A character produced early can join
        // nearby text to form a later token, so the order is part of the mapping.
        String value = string.replace("19e0c88cc", ".");
        value = value.replace("19e0c88cd", "/");
        value = value.replace("???", "_");
        value = value.replace("????", "-");

        value = value.replace("19e0c88d8", ":");
        value = value.replace("19e0c88df", "A");
        value = value.replace("19e0c88e0", "B");
        value = value.replace("19e0c88e1", "C");
        value = value.replace("19e0c88e2", "D");

        value = value.replace("19e0c88e3", "E");
        value = value.replace("19e0c88e4", "F");
        value = value.replace("19e0c88e5", "G");
        value = value.replace("19e0c88e6", "H");
        value = value.replace("19e0c88e7", "I");
        value = value.replace("19e0c88e8", "J");
        value = value.replace("19e0c88e9", "K");
        value = value.replace("19e0c88ea", "L");
        value = value.replace("19e0c88eb", "M");
        value = value.replace("19e0c88ec", "N");
        value = value.replace("19e0c88ed", "O");
        value = value.replace("19e0c88ee", "P");
        value = value.replace("19e0c88ef", "Q");
        value = value.replace("19e0c88f0", "R");
        value = value.replace("19e0c88f1", "S");
        value = value.replace("19e0c88f2", "T");
        value = value.replace("19e0c88f3", "U");
        value = value.replace("19e0c88f4", "V");
        value = value.replace("19e0c88f5", "W");
        value = value.replace("19e0c88f6", "X");
        value = value.replace("19e0c88f7", "Y");
        value = value.replace("19e0c88f8", "Z");


        value = value.replace("19e0c88ff", "a");
        value = value.replace("19e0c8900", "b");
        value = value.replace("19e0c8901", "c");
        value = value.replace("19e0c8902", "d");
        value = value.replace("19e0c8903", "e");
        value = value.replace("19e0c8904", "f");
        value = value.replace("19e0c8905", "g");
        value = value.replace("19e0c8906", "h");
        value = value.replace("19e0c8907", "i");
        value = value.replace("19e0c8908", "j");
        value = value.replace("19e0c8909", "k");
        value = value.replace("19e0c890a", "l");
        value = value.replace("19e0c890b", "m");
        value = value.replace("19e0c890c", "n");
        value = value.replace("19e0c890d", "o");
        value = value.replace("19e0c890e", "p");
        value = value.replace("19e0c890f", "q");
        value = value.replace("19e0c8910", "r");
        value = value.replace("19e0c8911", "s");
        value = value.replace("19e0c8912", "t");
        value = value.replace("19e0c8913", "u");
        value = value.replace("19e0c8914", "v");
        value = value.replace("19e0c8915", "w");
        value = value.replace("19e0c8916", "x");
        value = value.replace("19e0c8917", "y");
        value = value.replace("19e0c8918", "z");

        value = value.replace("19e0c88ce", "0");
        value = value.replace("19e0c88cf", "1");
        value = value.replace("19e0c88d0", "2");
        value = value.replace("19e0c88d1", "3");
        value = value.replace("19e0c88d2", "4");
        value = value.replace("19e0c88d3", "5");
        value = value.replace("19e0c88d4", "6");
        value = value.replace("19e0c88d5", "7");
        value = value.replace("19e0c88d6", "8");
        value = value.replace("19e0c88d7", "9");
        return value;
    }

    /**
     * Displays a message dialog listing the text of each result.
     *
     * The dialog is shown at 80% of the screen width and height.
     */
    public static void showResultsDialog(Context context, Activity mainActivity) {
        // Builds the message from AppConfig.messagesJson, expected as {"results":[{"text":...},
        // ...]}. Each text is followed by a blank line.
        final Dialog dialog = new Dialog(context, R.style.SearchDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_dialog);

        LinearLayout closeBtn = dialog.findViewById(R.id.btn_cancel);
        TextView title = dialog.findViewById(R.id.title);
        title.setText("Example Player "+AppConfig.titleSuffix);

        TextView message = dialog.findViewById(R.id.message);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            JSONObject resultsJson = new JSONObject(AppConfig.messagesJson);
            JSONArray resultsArray = resultsJson.getJSONArray("results");
            for (int i = 0; i<resultsArray.length(); i++){
                JSONObject item = resultsArray.getJSONObject(i);
                String textValue = item.getString("text");
                stringBuilder.append(textValue).append("\n\n");
            }
            // Set only after every item parses. A bad item leaves the layout's default text, and
            // the dialog is still shown.
            message.setText(stringBuilder+"\n\n");


        }catch (Exception exception){
            exception.printStackTrace();
        }


        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // This full-width layout is replaced by the 80% size applied after show.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        window.setGravity(Gravity.CENTER);

        dialog.show();

        // Copy current layout params
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the current window attributes so that only width and height change.
        lp.copyFrom(dialog.getWindow().getAttributes());

        // Get screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Define target dialog size (80% of screen)
        int targetWidth = (int) (screenWidth * 0.8f);
        // The cast truncates. For example, a 1920x1080 display gives 1536x864.
        int targetHeight = (int) (screenHeight * 0.8f);

        // Apply target live size
        lp.width = targetWidth;
        lp.height = targetHeight;
        dialog.getWindow().setAttributes(lp);

        lp.width = targetWidth;
        lp.height = targetHeight;
        dialog.getWindow().setAttributes(lp);


        dialog.show();

    }

    /**
     * Checks if a string matches a regex pattern.
     *
     * @param regex Regular expression pattern to match
     * @param url String to check against pattern
     * @return true if URL matches the pattern
     */
    public static boolean matchesPattern(String regex, String url) {
        // find() matches anywhere in the string and ignores case, so a pattern can hit part of a
        // full URL. The regex is compiled on every call, and an invalid one throws
        // PatternSyntaxException.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(url).find();

    }

    /**
     * Confirm dismisses the dialog, then calls onConfirm. Cancel dismisses first, then calls
     * onCancel. A null callback is allowed.
     */
    public static void showConfirmDialog(Context context, PinCallback pinCallback) {
        final Dialog dialog = new Dialog(context, R.style.SearchDialog);
        dialog.setContentView(R.layout.dialog_confirmation);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout confirmBtn = dialog.findViewById(R.id.btn_confirm);
        LinearLayout cancelBtn = dialog.findViewById(R.id.btn_cancel);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (pinCallback != null) {
                    pinCallback.onConfirm();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (pinCallback != null) {
                    pinCallback.onCancel();
                }
            }
        });


        dialog.show();

    }

    /**
     * Tests a domain against the patterns of the supported hosters.
     *
     * Checks domain against the host lookup and all configured patterns
     * from BlockList.
     *
     * @param domain Domain string to check (can include full URL)
     * @return true if domain matches any supported hoster's pattern
     */
    public static boolean matchesSupportedHost(String domain) {

        // Checks stop at the first match. Since only a boolean is returned, the order affects cost
        // but not the result.
        if (UiUtils.matchesPattern(BlockList.blockPattern1, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern2, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern3, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern4, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern5, domain) ) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern6, domain)) {
            return true;
        }




        if (UiUtils.matchesPattern(BlockList.blockPattern7, domain)) {
            return true;
        }



        // Any non-null result from HostLookup.find counts as a match, whatever it holds.
        if (BlockList.HostLookup.find(domain) != null) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern8, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern9, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern10, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern11, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern12, domain)) {
            return true;
        }



        if (UiUtils.matchesPattern(BlockList.blockPattern13, domain)) {
            return true;
        }


        if (UiUtils.matchesPattern(BlockList.blockPattern14, domain)) {
            return true;
        }


        if (UiUtils.matchesPattern(BlockList.blockPattern15, domain)) {
            return true;
        }


        if (UiUtils.matchesPattern(BlockList.blockPattern16, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern17, domain)) {
            return true;
        }


        if (UiUtils.matchesPattern(BlockList.blockPattern18, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern19, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern20, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern21, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern22, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern23, domain)) {
            return true;
        }

        if (UiUtils.matchesPattern(BlockList.blockPattern24, domain)) {
            return true;
        }

        return false;

    }

    /**
     * Extracts host domain from a URL string.
     *
     * Parses URL and returns just the hostname portion (e.g., "example.com"
     * from "https://example.com/path").
     *
     * @param urlStr Full URL string to extract host from
     * @return Host domain string, or empty string if parsing fails
     */
    public static String getHost(String urlStr) {
        // Returns "" for a malformed URL, and also for a parsed URL that has no host part.
        try {
            URL url = new URL(urlStr);
            return url.getHost(); // Returns "example.com" from "https://example.com/path"
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Helper method to display a Toast message.
     *
     * Shows a long-duration toast notification with the provided message.
     *
     * @param context Application or activity context for Toast creation
     * @param message Message text to display in the toast
     */
    private static void showToast(Context context, String message) {
        // Must run on a thread with a Looper, so background callers go through
        // showToastOnMainThread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays a Toast message on the main UI thread.
     *
     * Ensures Toast is shown on the main thread by posting to the main looper.
     * Safe to call from background threads.
     *
     * @param message Message text to display
     * @param context Application or activity context for Toast creation
     */
    public static void showToastOnMainThread(final String message, final Context context) {
        // Create a handler associated with the main (UI) thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Always posts, even when already on the main thread, so the toast appears after the
        // current message finishes. A new Handler is made on each call.
        mainHandler.post(() -> showToast(context, message));
    }
}
