package nl.fenvalor.nfc;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared page, text, button and field builders for the secondary screens, with MainActivity's look. */
final class Ui {
    static final int BG = 0xfff3f6fa, SURFACE = 0xffffffff, TEXT = 0xff08213d, MUTED = 0xff52657b, GOLD = 0xffffc400;
    private Ui() {}

    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /** Builds a scrolling page with a small label on top, sets it as content view and returns its body. */
    static LinearLayout page(Activity a, String label) {
        LinearLayout body = column(a); body.setBackgroundColor(BG); body.setPadding(dp(a, 22), dp(a, 18), dp(a, 22), dp(a, 16));
        ScrollView scroll = new ScrollView(a); scroll.setBackgroundColor(BG); scroll.setFitsSystemWindows(true); scroll.addView(body);
        text(a, body, label, 12, MUTED);
        a.setContentView(scroll); return body;
    }
    static TextView text(Context c, LinearLayout p, String value, int sp, int color) { TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(c, 7), 0, dp(c, 7)); p.addView(t); return t; }
    static Button button(Context c, LinearLayout p, String label, boolean primary, Runnable action) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setMinHeight(dp(c, 58)); b.setTextColor(TEXT);
        GradientDrawable g = new GradientDrawable(); g.setColor(primary ? GOLD : SURFACE); g.setCornerRadius(dp(c, 12)); if (!primary) g.setStroke(dp(c, 1), 0xff2a3b50); b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(c, 7), 0, dp(c, 7)); p.addView(b, lp); b.setOnClickListener(v -> action.run()); return b;
    }
    static EditText input(Context c, LinearLayout p, String hint, int type) {
        text(c, p, hint, 13, MUTED); EditText e = new EditText(c); e.setInputType(type); e.setSingleLine(true); e.setContentDescription(hint); e.setHint(hint);
        e.setTextColor(TEXT); e.setTextSize(17); e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        GradientDrawable g = new GradientDrawable(); g.setColor(SURFACE); g.setCornerRadius(dp(c, 10)); g.setStroke(dp(c, 1), 0xff2a3b50); e.setBackground(g);
        e.setMinHeight(dp(c, 56)); p.addView(e, new LinearLayout.LayoutParams(-1, -2)); return e;
    }
}
