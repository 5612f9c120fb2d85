/*
 * Stand-in for the phone's launcher: starts one activity of the app under Robolectric the way a phone's
 * launcher does, with the host stand-ins in place (key store, account and gateway server), prints the texts
 * and buttons on the screen, and then follows lines typed on standard input: "Label" taps that button (of the
 * dialog on top first), "Hint=value" fills that field. Started activities are followed.
 */
package nl.fenvalor.nfc.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("fenvalor.start", args.length > 0 ? args[0] : "MainActivity");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Phone {
        private Activity current;

        @Test public void run() throws Exception {
            KeyStoreStandIn.install();
            StandInServer.start();
            Class<? extends Activity> type = Class.forName("nl.fenvalor.nfc." + System.getProperty("fenvalor.start")).asSubclass(Activity.class);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("nl.fenvalor.nfc", type.getName());
            current = Robolectric.buildActivity(type, launch).setup().get();
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
                if (!(top != null && act(top, line.trim())) && !act(current.getWindow().getDecorView(), line.trim())) System.out.println("? niet gevonden: " + line);
                settle();
            }
        }

        /** Lets the main looper and the app's worker threads run, follows a started activity and prints the screen. */
        private void settle() throws Exception {
            for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("nl.fenvalor.nfc")) {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper();
            } else if (next != null) System.out.println("→ " + next);
            System.out.println("=== " + current.getClass().getSimpleName());
            print(current.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) { System.out.println("--- dialoog"); print(dialog.getWindow().getDecorView()); }
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof EditText) System.out.println("[" + view.getContentDescription() + "=" + ((EditText) view).getText() + "]");
            else if (view instanceof Button) System.out.println("<" + ((Button) view).getText() + ">" + (view.isEnabled() ? "" : " (uit)"));
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }

        private static boolean act(View view, String line) {
            if (view.getVisibility() != View.VISIBLE) return false;
            int split = line.indexOf('=');
            if (view instanceof EditText && split > 0 && line.substring(0, split).equals(String.valueOf(view.getContentDescription()))) {
                ((EditText) view).setText(line.substring(split + 1)); return true;
            }
            if (view instanceof Button && ((Button) view).getText().toString().equals(line)) return view.performClick();
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (act(((ViewGroup) view).getChildAt(i), line)) return true;
            return false;
        }
    }
}
