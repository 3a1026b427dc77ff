/*
 * Shows the Terms of Service (page 0) or the Privacy Policy (page 1) on one scrolling page: a back
 * button, the title, the revision date and a list of headed sections. The text is fixed here.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The page is picked once from the intent extra and built in onCreate; the activity keeps no other
 * state.
 */
public class LegalActivity extends AppCompatActivity {

    /**
     * The extra key shared by open and onCreate.
     */
    public static final String EX_WHICH = "which";

    /** which: 0 Terms of Service, 1 Privacy Policy. */
    public static void open(Context c, int which) {
        // Any value other than 1 shows the terms, since onCreate checks only for 1.
        c.startActivity(new Intent(c, LegalActivity.class).putExtra(EX_WHICH, which));
    }

    // Heading, text pairs.
    private static final String[] TERMS = {
        "Using BlizzFlix",
        "BlizzFlix lets you browse and play movies, series, football, sport streams, music and novels. It is free and has no accounts: you use it without signing up.",
        "Content from third parties",
        "Titles, streams, scores, news, music and books come from third-party hosts that BlizzFlix does not own or control. Their availability, quality and accuracy are up to those hosts, and any of them may change or stop at any time.",
        "Your responsibility",
        "Watch, listen to, read and download only what you are allowed to where you live, and respect the rights of its owners.",
        "Downloads",
        "Downloads are saved on your device for your own offline use. They take space on the device, and deleting them or the app removes them.",
        "Updates",
        "The app checks for new versions. Some updates may be mandatory: an old version may stop working until the update is installed.",
        "No warranty",
        "The app is provided as is, without any warranty. As far as the law allows, we are not liable for losses arising from its use or from third-party content.",
        "Changes",
        "These terms may change with new versions of the app; the date above shows the latest revision.",
    };

    /**
     * Laid out like TERMS: each even index holds a heading and the next index its text.
     */
    private static final String[] PRIVACY = {
        "No accounts",
        "BlizzFlix has no accounts and never asks for your name, email address or password.",
        "Data kept on your device",
        "Downloads, My List, watch progress, saved music and novels and your settings are stored only on your device. Clearing the app's data or uninstalling it removes them.",
        "Third-party hosts",
        "To show and play content the app sends requests, such as searches and the titles you open, to third-party hosts it does not control. Like any website they see your IP address, and they handle it under their own policies.",
        "Notifications",
        "If you allow notifications, the app shows a daily movie pick, titles trending now, live football matches and the progress of downloads and music. You can turn them off in the system settings.",
        "Permissions",
        "Internet access loads content. Storage permission is asked only on Android versions below 10, and only to save downloads to the phone. Installing packages is used only for app updates.",
        "Updates",
        "The app asks its update server for the latest version. Some updates may be mandatory.",
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        // A missing extra reads as 0, so the terms are shown.
        boolean privacy = getIntent().getIntExtra(EX_WHICH, 0) == 1;

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setVerticalScrollBarEnabled(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        root.setPadding(pad, Ui.dp(this, 36), pad, Ui.dp(this, 40));

        ImageButton back = new ImageButton(this);
        // The 22dp corner radius is half of the 44dp size set below, so the background is a full
        // circle.
        back.setBackground(Ui.rounded(0x33FFFFFF, Ui.dp(this, 22)));
        back.setImageResource(R.drawable.ic_back);
        back.setContentDescription("Back");
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));

        TextView title = Ui.text(this, privacy ? "Privacy Policy" : "Terms of Service", 26, Ui.TEXT, true);
        title.setPadding(0, Ui.dp(this, 18), 0, 0);
        root.addView(title);
        // The revision line is a fixed string, not read from the text arrays.
        TextView date = Ui.text(this, "Last updated: 15 November 2026", 12, Ui.MUTED, false);
        date.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        root.addView(date);

        String[] s = privacy ? PRIVACY : TERMS;
        // i + 1 < length stops before an unpaired last heading: TERMS has 14 entries and gives
        // seven sections, PRIVACY has 12 and gives six, and a 13th lone entry would be dropped.
        for (int i = 0; i + 1 < s.length; i += 2) {
            TextView h = Ui.text(this, s[i], 17, Ui.TEXT, true);
            h.setPadding(0, Ui.dp(this, 20), 0, 0);
            root.addView(h);
            // Body text is smaller and muted, with 1.3 line spacing, to set it apart from its
            // heading.
            TextView p = Ui.text(this, s[i + 1], 15, Ui.MUTED, false);
            p.setLineSpacing(0, 1.30f);
            p.setPadding(0, Ui.dp(this, 8), 0, 0);
            root.addView(p);
        }

        // A ScrollView takes a single child, so every view lives inside root.
        sv.addView(root);
        setContentView(sv);
    }
}
