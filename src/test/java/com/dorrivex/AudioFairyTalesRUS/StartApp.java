package com.dorrivex.AudioFairyTalesRUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start, not a test: starts the app as the launcher does and prints the tale list. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        SplashActivity app = TaleApp.start().get();
        System.out.println(((android.widget.TextView) app.findViewById(R.id.Oglavlenie)).getText());
        TaleApp.rows(app).forEach(System.out::println);
    }
}
