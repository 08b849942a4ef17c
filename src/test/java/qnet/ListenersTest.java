/*
 * Checks that small listener, callback and runnable classes pass their events on. recorder builds
 * dynamic proxies that append each call's method name and then its arguments to a shared list, so
 * one list comparison checks both the order of calls and what each call passed.
 */
package qnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
    private final List<Object> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Records each call on {@code type} as its method name followed by its arguments. */
    private <T> T recorder(Class<T> type) {
        // The handler returns null for every call, so only methods returning void or an object
        // type can be recorded; a primitive return would fail when unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(m.getName());
            if (args != null) calls.addAll(Arrays.asList(args));
            return null;
        }));
    }

    @Test
    public void clickListenersHandTheirEventToTheHandler() {
        DialogHandler handler = recorder(DialogHandler.class);
        EditText input = new EditText(activity);
        View view = new View(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Empty anonymous instances serve only as distinct objects whose identity the recorder can
        // match.
        DialogCallback callback = new DialogCallback() { };
        DialogItem item = new DialogItem() { };

        new ConfirmClickListener(handler, input, callback, dialog).onClick(view);
        new CancelClickListener(handler, input, callback, dialog).onClick(view);
        new DismissClickListener(handler).onClick(dialog, 1);
        new HostConfirmClickListener(handler, item).onClick(dialog, 2);

        // Each click listener passes its constructor arguments first and then the event: the view,
        // or the dialog and the button index.
        assertEquals(Arrays.asList("retryWithText", input, callback, dialog, view,
                "retryTrialInput", input, callback, dialog, view,
                "markDismissed", dialog, 1,
                "onExtraTapped", item, dialog, 2), calls);
    }

    @Test
    public void callbacksAndRunnablesHandTheirEventOn() {
        Intent intent = new Intent(activity, Activity.class);
        // The callback starts the activity named by the event's intent, which shows up as the next
        // started activity.
        new ActivityCallback(activity).accept(new Event(intent));
        assertEquals(intent.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

        // The runnable shows the exception's message as a toast.
        new ExceptionRunnable(activity, new IllegalStateException("broken")).run();
        assertEquals("broken", ShadowToast.getTextOfLatestToast());

        Message message = new Message();
        new ResultCallback(recorder(DialogManager.class)).accept(message);
        new CallbackTask(recorder(CallbackTarget.class), 5).run();
        new PollTask(recorder(Worker.class)).run();
        // Each of the three passes its argument, if any, to a single handler call, in the order
        // they were run.
        assertEquals(Arrays.asList("showVerifyResult", message, "onCallback", 5, "process"), calls);
    }
}
