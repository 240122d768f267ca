package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrobex.mpcremote.R;

/**
 * Utils for all things device related, such as detecting installed packages or
 * alerting the user
 */
public class DeviceUtils {

    /**
     * Checks if a particular package is installed on this device
     *
     * @param context
     *            The context from which this call was made
     * @param packageId
     *            The package to check for (format: com.company.app)
     * @param validateSignature
     *            Whether the package must also carry the same signature as
     *            this app
     * @return true if installed (and signed alike when validating) or false if
     *         not
     */
    public static boolean isPackageAvailable(
            Context context, String packageId, boolean validateSignature) {
        // With validation, only a signature match with this app counts, and a missing package
        // never matches. The installed list is not consulted on this path.
        if (validateSignature)
            return context.getPackageManager().checkSignatures(
                    context.getPackageName(), packageId) == PackageManager.SIGNATURE_MATCH;
        // Without validation, any installed application whose package name equals packageId
        // exactly, case included, counts as available.
        for (ApplicationInfo pkg : context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (pkg.packageName.equals(packageId))
                return true;
        }
        return false;
    }

    /**
     * Shows an android styled toast with centered, padded text on the UI
     * thread
     *
     * @param activity
     *            The activity from where this function was called
     * @param messageId
     *            The string resource to be shown
     */
    public static void showToastRes(final Activity activity, final int messageId) {
        showToast(activity, activity.getResources().getString(messageId));
    }

    /**
     * Shows an android styled toast with centered, padded text on the UI
     * thread
     *
     * @param activity
     *            The activity from where this function was called
     * @param message
     *            The string message to be shown
     */
    public static void showToast(final Activity activity, final String message) {
        // Creating and styling the toast happens inside runOnUiThread, so callers may invoke this
        // from a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                TextView v = toast.getView().findViewById(android.R.id.message);
                int pad = activity.getResources().getDimensionPixelSize(R.dimen.content_padding);
                // When the message view is not found, the toast is still shown, just without the
                // centering and padding.
                if (v != null) {
                    v.setGravity(Gravity.CENTER);
                    v.setPadding(pad, pad, pad, pad);
                }
                toast.show();
            }
        });
    }

    /**
     * Vibrate the device in response to button clicks and other things where
     * haptic feedback makes sense <b>Make sure to add the Vibrate permission in
     * the manifest</b>
     *
     * @param c
     *            The context from which this call was made
     * @param duration
     *            Vibration duration in milliseconds
     */
    public static void vibrate(Context c, int duration) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        // On devices without vibration hardware the call is skipped and nothing happens.
        if (v.hasVibrator())
            v.vibrate(duration);
    }
}
