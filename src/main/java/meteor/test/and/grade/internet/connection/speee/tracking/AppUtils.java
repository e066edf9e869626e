/*
 * A set of static helpers that the rest of the app calls for unrelated small tasks. They cover
 * unit conversion, screen size, location and network checks, and the app version label. They also
 * build the JSON list of ranked apps, set speeds and themes, open settings screens, show and hide
 * the keyboard, rewrite links and forward SDK calls. No helper keeps state between calls except
 * the shared random generator. Most failures from the platform or the SDK are logged through the
 * error logger, and the helper then returns a fallback.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.opensignal.datacollection.b.d;
import com.opensignal.datacollection.g_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.Circle;
import meteor.test.and.grade.internet.connection.speee.results.AppInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

    /**
     * Returns the same generator that randomJitter draws from, so callers share one sequence of
     * values.
     */
    public static Random getRandom() {
        return random;
    }

    private static Random random = new Random();

    public static double randomJitter() {
        // between -0.00007 and 0.00007 degrees
        double tenMetres = 0.00007;
        // nextDouble is in [0, 1), so the result is in [-0.00007, 0.00007); for example, 0.75
        // gives 0.75 * 0.00014 - 0.00007 = 0.000035.
        return random.nextDouble() * 2 * tenMetres - tenMetres;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on
     * device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp A float value to dp equivalent in pixels
     * @return A float value to represent px equivalent to dp
     * depending on device density
     */
    public static float dpToPxFloat(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on
     * device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp A value in dp (density independent pixels) unit which we
     *                  need to convert into pixels
     * @return A int value to represent px equivalent to dp depending on
     * device density
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
        // 1.5 is 15.0, then 15.5, then 15. At density 1.5, 3 dp is 4.5, then 5.0, then 5.
        return (int) (px + 0.5f);
    }

    public static int getScreenWidth() {
        // The system resources give the display metrics without needing a context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isLocationEnabled(Context context) {
        // From KitKat on, the single location-mode setting decides. A missing setting counts as
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                ErrorLogger.logWarning(e);
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders;

            try {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            } catch (Exception e) {
                ErrorLogger.logWarning(e);
                return false;
            }

            // Before KitKat, location counts as on when any provider is listed in the
            // allowed-providers string. A null or empty string means off.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static String getAppVersionLabel(Context context) {
        // Produces the version name followed by the version code in parentheses. Either part falls
        // back to a placeholder when the package info cannot be read.
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    private static String getVersionName(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exc) {
            ErrorLogger.logWarning(exc);
        } catch (NullPointerException exc) {
            ErrorLogger.logWarning(exc);
        }
        return "unknown";
    }

    private static String getVersionCode(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode +"";
        } catch (PackageManager.NameNotFoundException exc) {
            ErrorLogger.logWarning(exc);
        } catch (NullPointerException exc) {
            ErrorLogger.logWarning(exc);
        }
        return "()";
    }

    /**
     * Returns null only when the repository yields no non-null AppInfo. Otherwise it returns an
     * object whose "apps" array may still be empty, because entries that are not AppExperience are
     * skipped.
     */
    public static JSONObject buildAppsJson(SpeedResult speedResult) {
        List<Object> apps = new ArrayList<>();
        // The apps are read in the order given by getAppsByRank, and the JSON array keeps that
        // order.
        for (AppInfo appInfo : AppRepository.getAppsByRank(Application.getAppContext())) {
            if (appInfo != null) {
                apps.add(appInfo.app);
            }
        }
        if (apps.isEmpty()) return null;

        JSONArray appsArray = new JSONArray();
        for (final Object app : apps) {
            if (app instanceof AppExperience) {
                AppExperience appExp = (AppExperience) app;

                try {
                    JSONObject item = new JSONObject();
                    item.put("name", appExp.name.toString());
                    item.put("icon_id", appExp.getIconName());
                    item.put("performance", appExp.rate(speedResult));
                    appsArray.put(item);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }

        JSONObject object = new JSONObject();
        try {
            object.put("apps", appsArray);
        } catch (JSONException exc) {
            ErrorLogger.logError(exc);
        }
        return object;
    }

    public static void setSpeedOnCircle(Context context, Circle circle, float value, long speedInBytes) {
        // Values below 1000 are shown unchanged in kbps, and the maximum is scaled by 1000 to
        // match. Larger values are divided by 1000 and shown in Mbps. For example, 2500 with value
        // 50 gives a maximum of 50 and a shown value of 2.5. With 500 and value 50, the maximum
        // becomes 50000 and the shown value 500.
        if (speedInBytes < 1000) {
            circle.setMaxValue(value * 1000);
            circle.setUnit(context.getString(R.string.kbps));
            circle.setValue(speedInBytes);
        } else {
            circle.setMaxValue(value);
            circle.setUnit(context.getString(R.string.mbps));
            circle.setValue(speedInBytes / 1000f);
        }
    }

    public static void applyTheme(Activity activity) {
        Preferences.Theme selectedTheme = Preferences.getInstance().getSelectedTheme();
        // Only the two listed themes set a style; any other selected theme leaves the activity's
        // theme unchanged.
        switch (selectedTheme) {
            case NORMAL:
                activity.setTheme(R.style.AppTheme);
                break;
            case COLOR_BLIND_RED:
                activity.setTheme(R.style.AppTheme_ColorBlind_Red);
                break;
        }
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static void openDataUsageSettings(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // The settings activity is named explicitly, so a device without it raises
            // ActivityNotFoundException, which is logged instead of thrown.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            ErrorLogger.logWarning(exc);
        } catch (IllegalStateException exc) {
            ErrorLogger.logWarning(exc);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Only the mobile network is checked, so a connection over any other network type
            // returns false here.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Unlike isConnected, this looks at the active network of any type and also accepts a
            // connection still being set up.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getLauncherPackages() {
        PackageManager pm = Application.getAppContext().getPackageManager();

        //get a list of installed apps.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // The launcher category limits the query to activities that appear in the app launcher.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        return extractPackageNames(resolveInfos);
    }

    /**
     * Returns package names without duplicates, in the order first seen, which matters because one
     * package can have several launcher activities. Entries that are null or have an empty package
     * name are skipped, and null or empty input gives an empty list.
     */
    private static List<String> extractPackageNames(List<ResolveInfo> resolveInfos) {
        List<String> packageNames = new ArrayList<>();
        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return packageNames;
        }

        for (final ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;

                if (packageName != null && !packageName.isEmpty()) {
                    if (!packageNames.contains(packageName)) {
                        packageNames.add(packageName);
                    }
                }
            }
        }

        return packageNames;
    }

    private static InputMethodManager getInputMethodManager() {
        // The application context is used so the keyboard helpers work from any view without
        // holding an activity.
        Context context = Application.getAppContext();
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            // Flag 0 hides the keyboard whether it was shown explicitly or implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // The settings screen is started in a new task rather than on top of this activity's
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static boolean isFragmentReady(Fragment fragment) {
        // A fragment counts as ready only when it is added and not detached; both checks are
        // needed because either state can be true without the other.
        return    !fragment.isDetached()
               && fragment.isAdded();
    }

    public static void scheduleMeasurements(Context context, Preferences.DataFrequency frequency) {
        int timeScale;
        // Maps the chosen frequency to a scale: LOW gives 1, HIGH gives 4, and every other value
        // gives 2.
        switch (frequency) {
            case LOW:
                timeScale = 1;
                break;
            case HIGH:
                timeScale = 4;
                break;
            default:
                timeScale = 2;
        }
        try {
            g_2.b(context, timeScale);
        } catch (d exc) {
            ErrorLogger.logWarning(exc);
        }
    }

    public static void initSdk(Context context) {
        try {
            g_2.a(context);
        } catch (d exc) {
            ErrorLogger.logWarning(exc);
        }
    }

    public static void setSdkEnabled(Context context, boolean isEnabled) {
        try {
            g_2.a(context, isEnabled);
        } catch (d exc) {
            // Unlike the other SDK calls, a failure here is logged as an error under the label
            // "SdkNotInitialisedException".
            ErrorLogger.logError("SdkNotInitialisedException", exc);
        }
    }

    public static void startActivityWithSlide(Context context, Intent intent) {
        // The new screen slides in from the right while the current one slides out to the left.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
        context.startActivity(intent, options.toBundle());
    }

    public static Spannable linkifyUrls(Spanned message, LinkSpan.OnLinkClickListener listener) {
        SpannableString spannable = new SpannableString(message);
        int length = spannable.length();
        // The spans are collected once before the loop, so the LinkSpans added inside the loop are
        // not visited again.
        URLSpan[] spans = spannable.getSpans(0, length, URLSpan.class);

        for (final URLSpan urlSpan : spans) {
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            int flags = spannable.getSpanFlags(urlSpan);
            // Each URLSpan is removed and a LinkSpan is set over the same start, end and flags.
            // The text keeps its link ranges, and clicks go to the listener instead of opening the
            // URL.
            spannable.removeSpan(urlSpan);
            spannable.setSpan(new LinkSpan(urlSpan.getURL(), listener), start, end, flags);
        }

        return spannable;
    }

    @SuppressWarnings ("deprecation")
    public static Spanned fromHtml(String html) {
        // From Android N the legacy mode is passed explicitly; older versions use the one-argument
        // call, whose behaviour is the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * upperDeviation and lowerDeviation are static, so every new instance resets them to 0.1 for
     * all users. range stays 0 until assigned.
     */
    public static final class PingEstimator {
        public long lastValue = 0;
        public long upperBound = 0;
        public long lowerBound = 0;
        public long range;
        public static float upperDeviation;

        public static float lowerDeviation;


        public PingEstimator() {
            lowerDeviation = 0.1f;
            upperDeviation = 0.1f;
        }
    }

    public static int getMonsterDrawable() {
        return R.drawable.monster;
    }
}
