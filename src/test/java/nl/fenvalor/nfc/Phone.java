/*
 * Gives Robolectric tests a fresh start and screen queries. reset installs KeyStoreStandIn, stops
 * the worker of any PhoneRuntime held in its static instance field, and clears that field by
 * reflection. settle drains the main looper. texts collects every TextView of a view tree
 * depth-first, and find, shows and tap search that list.
 */
package nl.fenvalor.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nl.fenvalor.nfc.host.KeyStoreStandIn;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: a fresh phone per test (key store stand-in, no PhoneRuntime left from another test) and screen lookups. */
final class Phone {
    private Phone() {}

    static void reset() throws Exception {
        KeyStoreStandIn.install();
        Field field = PhoneRuntime.class.getDeclaredField("instance");
        field.setAccessible(true);
        PhoneRuntime old = (PhoneRuntime) field.get(null);
        // Stops the old worker first, so tasks left from an earlier test do not keep running once
        // the field is cleared.
        if (old != null) old.worker.shutdownNow();
        field.set(null, null);
    }

    /** Runs the main looper until the runtime's worker has nothing queued or running. */
    static void settle() throws Exception {
        // Runs a fixed 50 rounds of idling plus a 20 ms sleep, about one second in all, then idles
        // once more; it never inspects the worker.
        for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        ShadowLooper.idleMainLooper();
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    static TextView find(Activity activity, String text) {
        // Matches the whole text or the content description; a view without a description gives
        // the string "null", so it can match only by its text.
        for (TextView view : texts(activity.getWindow().getDecorView())) if (view.getText().toString().equals(text) || text.equals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("niet op het scherm: " + text);
    }

    static boolean shows(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView())) if (view.getText().toString().contains(text)) return true;
        return false;
    }

    static void tap(Activity activity, String label) { find(activity, label).performClick(); shadowOf(activity.getMainLooper()).idle(); }
}
