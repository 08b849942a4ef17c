package qnet;

import android.content.Intent;

/** A navigation event: the screen to open. */
public final class Event {
    public final Intent intent;

    public Event(Intent intent) {
        this.intent = intent;
    }
}
