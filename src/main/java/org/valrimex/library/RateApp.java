/*
 * Asks the user once to rate the app in a store. app_launched keeps a first-launch time and a
 * "displayed" flag in the "apprater" preferences. It shows the dialog on the first call at least
 * seven days after the first launch, and the dialog's positive button opens the store page through
 * launchRate.
 */
package org.valrimex.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class RateApp
{

    private static final int DAYS_UNTIL_PROMPT = 7;

    /**
     * Call on each app start; once the dialog has been shown, this returns at once, whatever
     * button the user chose.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("displayed", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        boolean changed = false;

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0L);
        // 0 is the default for a missing key, so it means no launch has been recorded yet.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            changed = true;
        }

        // Wait at least n days before opening
        if (System.currentTimeMillis() >= date_firstLaunch +
                (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
            // Reached when now is at least 604,800,000 ms (7 × 24 × 60 × 60 × 1000) past the first
            // launch; setting the flag together with showing makes the prompt appear only once.
            showRateDialog(mContext);
            editor.putBoolean("displayed", true);
            changed = true;
        }

        // Preferences are written only when a first-launch time or the flag was added.
        if (changed)
            PreferenceWrapper.apply(editor);
    }


    /**
     * Returns false only when no activity handles the intent; other exceptions propagate.
     */
    private static boolean tryStartActivity(Context context, Intent aIntent) {
        try {
            context.startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Repo didn't have the app
            return false;
        }
    }

    public static void launchRate (Context aContext, String packageName) {
        // Try Google play
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // The same intent is reused with the https store page when nothing handles the market:
        // URI; if that also fails, nothing happens.
        if (!tryStartActivity(aContext, intent)) {
            // Market (Google play) app seems not installed, let's try to open a webbrowser
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            tryStartActivity(aContext, intent);
        }
    }


    public static void showRateDialog(final Context aContext) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(aContext);
        dialog.setTitle(aContext.getString(R.string.rate_title));

        dialog.setMessage(aContext.getResources().getString(R.string.rate_body));
        dialog.setPositiveButton(aContext.getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PackageInfo info = null;
                try {
                    info = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // Nothing to do
                }
                // If the package lookup fails, no store page opens, but the dialog still closes.
                if (info != null) {
                    launchRate(aContext, info.packageName);
                }
                dialog.dismiss();
            }
        });
        // A null listener makes this button only dismiss the dialog.
        dialog.setNegativeButton(aContext.getString(R.string.rate_no_thanks), null);
        dialog.show();
    }

}
