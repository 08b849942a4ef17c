package qnet;

import android.app.Activity;
import android.widget.Toast;

public final class PluginLoader {
    private PluginLoader() {
    }

    /** Shows the error's message to the user. */
    public static void showError(Activity activity, Exception error) {
        Toast.makeText(activity, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
    }
}
