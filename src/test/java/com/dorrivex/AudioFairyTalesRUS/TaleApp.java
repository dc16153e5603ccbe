package com.dorrivex.AudioFairyTalesRUS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the phone's part: starts the app at its launcher activity and taps what a user taps. */
class TaleApp {
    static Intent next;

    /** Launches Splash, lets its 1 s delay and its thread run, and starts the SplashActivity it asked for. */
    static ActivityController<SplashActivity> start() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> splash.get().isFinishing());
        next = shadowOf(splash.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SplashActivity.class, next).setup();
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** A file in the app's tales folder, the Tales folder of its cache folder. */
    static File tale(String fileName) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "Tales/" + fileName);
    }

    /** Puts a tale on the device as an earlier download left it: its file, and its _id marked. */
    static void onDevice(int id, String fileName) throws IOException {
        tale(fileName).getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/tales", fileName), tale(fileName).toPath());
        int count = prefs().getInt("HowMuchDownloaded", 0);
        prefs().edit().putInt("HowMuchDownloaded", count + 1).putInt("item" + count, id).commit();
    }

    static String text(SplashActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, as the app's toast layout shows it. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString();
    }

    static void click(SplashActivity app, int id) {
        app.findViewById(id).performClick();
    }

    static ListView list(SplashActivity app) {
        return app.findViewById(R.id.fairylist);
    }

    static void open(SplashActivity app, int position) {
        ListView list = list(app);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Each row as the list shows it: "title | author line", with " *" when the downloaded mark shows. */
    static List<String> rows(SplashActivity app) {
        ListView list = list(app);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.Nazvanie_item)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.Author_item)).getText()
                    + (row.findViewById(R.id.downloaded_item).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }
}
