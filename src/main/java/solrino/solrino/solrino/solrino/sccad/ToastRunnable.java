/*
 * Shows a short toast with a fixed message using the dialog's context, and is posted to the main
 * looper so that background download code can report to the user.
 */
package solrino.solrino.solrino.solrino.sccad;

import android.widget.Toast;

public class ToastRunnable implements Runnable {
    public final UpgradeDialog dialog;
    public final String message;
    public ToastRunnable(UpgradeDialog dialog, String message) {
        this.dialog = dialog;
        this.message = message;
    }
    @Override
    public void run() {
        Toast.makeText(dialog.context,message, Toast.LENGTH_SHORT).show();
    }
}
