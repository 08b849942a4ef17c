package qnet;

import android.app.Activity;

public final class Navigator {
    private Navigator() {
    }

    /** Opens the screen the event names from {@code activity}. */
    public static void handle(Activity activity, Event event) {
        activity.startActivity(event.intent);
    }
}
