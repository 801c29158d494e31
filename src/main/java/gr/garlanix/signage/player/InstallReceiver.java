package gr.garlanix.signage.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Reports the outcome of a self-update.
 *
 * <p>Turns the package installer's result broadcast into the {@link UpdateStatus}
 * for the version that was asked for.
 */
public class InstallReceiver extends BroadcastReceiver {

    /**
     * The installer's status PendingIntent must carry this action; handle() ignores every other
     * intent and returns false.
     */
    static final String ACTION_INSTALL_STATUS = "gr.garlanix.signage.player.INSTALL_STATUS";

    /** The version the APK we handed to the installer declares. */
    static final String EXTRA_VERSION = "gr.garlanix.signage.player.VERSION";

    private static final String TAG = "maiPlayer";

    @Override
    public void onReceive(Context context, Intent intent) {
        handle(context, intent);
    }

    /**
     * Rolls one installer result broadcast into {@link UpdateStatus}.
     *
     * <p>When the installer needs the user to confirm, launching the confirmation dialog
     * is how the install proceeds, so {@code STATUS_PENDING_USER_ACTION} is a progress
     * state, not a verdict.
     *
     * @return {@code true} when the intent was an install status broadcast
     */
    static boolean handle(Context context, Intent intent) {
        if (intent == null || !ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return false;
        }
        String version = intent.getStringExtra(EXTRA_VERSION);
        // A missing status reads as -1, which is the value of STATUS_PENDING_USER_ACTION, so it
        // takes the confirmation branch below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent no UpdateStatus is written for this broadcast.
            if (confirm != null) {
                // Required because the activity is started from a receiver context rather than an
                // activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                    UpdateStatus.set(context, version, "pending_confirmation",
                            "Περιμένει επιβεβαίωση στην οθόνη της συσκευής — πατήστε "
                                    + "ΟΚ στο τηλεχειριστήριο.");
                } catch (RuntimeException e) {
                    // the confirmation dialog could not be started, so report the failure
                    Log.e(TAG, "update needs confirmation but the dialog could not open: " + e);
                    UpdateStatus.set(context, version, "failed",
                            "Χρειάζεται επιβεβαίωση στη συσκευή, αλλά το παράθυρο "
                                    + "δεν άνοιξε: " + e.getMessage());
                }
            }
            // The broadcast is consumed whether or not the dialog opened.
            return true;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "update installed");
            UpdateStatus.set(context, version, "installed", null);
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.e(TAG, "update install status " + status + ": " + message);
            // The installer's own message is kept as a bracketed suffix to the operator text.
            UpdateStatus.set(context, version, "failed", describe(status, message));
        }
        return true;
    }

    /** Turns an installer failure code into an operator-facing explanation. */
    private static String describe(int status, String raw) {
        String base;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                base = "Η συσκευή δεν επιτρέπει σε αυτή την εφαρμογή να εγκαθιστά πακέτα — "
                        + "ενεργοποιήστε «Εγκατάσταση άγνωστων εφαρμογών» για το mAI Player στις Ρυθμίσεις.";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                base = "Η εγκατάσταση ακυρώθηκε στη συσκευή.";
                break;
            // A signing key other than the installed one is reported as a conflict.
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                base = "Το νέο APK είναι υπογεγραμμένο με άλλο κλειδί από το εγκατεστημένο — "
                        + "θέλει απεγκατάσταση και εγκατάσταση από USB.";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                base = "Δεν υπάρχει αρκετός χώρος στη συσκευή.";
                break;
            // An unlisted code is embedded as is, e.g. status 7 yields "(κωδικός 7)".
            default:
                base = "Η εγκατάσταση απέτυχε (κωδικός " + status + ").";
        }
        // A null or empty raw message leaves the base text unchanged; otherwise STORAGE with raw
        // "x" becomes the storage text plus " [x]".
        return raw == null || raw.isEmpty() ? base : base + " [" + raw + "]";
    }
}
