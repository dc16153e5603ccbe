/*
 * Runs the download path against a real HTTP server, TaleServer, which serves the files of
 * stubs/tales on port 8089. The server is started before each test and stopped after it. Each
 * download is a click on LoadPlayPauseButton, followed by TaleApp.idleUntil polling until a toast
 * appears. That loop both idles the looper and sleeps real time, which the transfer needs. Results
 * are read from the tales folder, the button's labels, the toast text, the list rows and the
 * preferences. Two tests edit the copied database file directly: one points a row at an absent
 * file, the other adds a sixth tale.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static com.dorrivex.AudioFairyTalesRUS.TaleApp.click;
import static com.dorrivex.AudioFairyTalesRUS.TaleApp.text;
import static com.dorrivex.AudioFairyTalesRUS.TaleApp.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taleserver.TaleServer;

/** Download from the tale server of stubs/, with its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private SplashActivity app;

    @Before
    public void startServerAndApp() throws Exception {
        // The server starts before the app, so the first download can already reach it.
        server = TaleServer.start(Paths.get("stubs/tales"), 8089);
        app = TaleApp.start().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileMarksTheTaleAndShowsPlay() throws Exception {
        List<String> words = new ArrayList<>();
        TaleApp.open(app, 0);
        ((TextView) app.findViewById(R.id.LoadPlayPauseButton)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                words.add(s.toString());
            }
        });

        download();
        // The saved file must match the served one byte for byte.
        assertArrayEquals(served("lozhka.wav"), Files.readAllBytes(TaleApp.tale("lozhka.wav").toPath()));
        // The first label change is the loading label, and a 100% progress label appears later.
        assertEquals("Загрузка...", words.get(0));
        assertTrue(words.contains("Загрузка(100%)"));
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        assertEquals(View.VISIBLE, app.findViewById(R.id.DeleteButton).getVisibility());
        assertEquals("Загрузка сказки 'Волшебная ложка' завершена.", toast());
        // The downloaded mark shows on row 0 both in this activity and in a freshly started one,
        // which reads it from storage.
        assertTrue(TaleApp.rows(app).get(0).endsWith("*"));
        assertTrue(TaleApp.rows(TaleApp.start().get()).get(0).endsWith("*"));
    }

    @Test
    public void partialFileIsCompletedWithARangeRequest() throws Exception {
        byte[] whole = served("lisa.wav");
        TaleApp.tale("lisa.wav").getParentFile().mkdirs();
        // Leaves only the first 20000 bytes on disk. The finished file must equal the served file
        // exactly, not those 20000 bytes plus a full second copy.
        Files.write(TaleApp.tale("lisa.wav").toPath(), Arrays.copyOf(whole, 20000));
        // Row 1 is the tale whose file is lisa.wav.
        TaleApp.open(app, 1);

        download();
        assertArrayEquals(whole, Files.readAllBytes(TaleApp.tale("lisa.wav").toPath()));
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
    }

    @Test
    public void missingFileUnreachableServerAndCancelEachSayWhatHappened() {
        // Opens the app's copy of the database, fairytales.db110 under FairyDataBaseHelper's path,
        // to change a row directly.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new FairyDataBaseHelper(app).getDBPath() + "fairytales.db110", null, SQLiteDatabase.OPEN_READWRITE);
        // _id 2 is row 0's tale, so row 0 now asks the server for a name it does not serve.
        db.execSQL("UPDATE tales SET FileName = ? WHERE _id = ?", new Object[]{"nope.wav", 2});
        db.close();
        TaleApp.open(app, 0);
        download();
        assertEquals("Ошибка загрузки файла!\nФайл не найден.", toast());
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));
        // A failed download leaves no file behind.
        assertFalse(TaleApp.tale("nope.wav").exists());

        TaleApp.open(app, 2);
        click(app, R.id.LoadPlayPauseButton);
        // A second click while the download is loading cancels it.
        click(app, R.id.LoadPlayPauseButton);
        // ShadowToast is not reset here, so the latest toast is still the earlier error. Waiting
        // for one that does not start with the error word skips past it.
        TaleApp.idleUntil(() -> ShadowToast.getLatestToast() != null && !toast().startsWith("Ошибка"));
        assertEquals("Загрузка отменена", toast());
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));
        assertFalse(TaleApp.rows(app).get(2).endsWith("*"));

        // With the server stopped, the request cannot connect, which gives the network toast.
        server.stop(0);
        TaleApp.open(app, 3);
        download();
        assertEquals("Невозможно загрузить файл!\nПроверьте наличие доступа к сети Internet.", toast());
        // No item0 preference means no tale got marked as downloaded anywhere in this test.
        assertFalse(TaleApp.prefs().contains("item0"));
    }

    @Test
    public void sixthDownloadAtOnceIsRefusedAndATaleOnItsWayShowsSo() {
        // Adds a sixth tale whose title sorts last. Five downloads can then be started, with a
        // sixth row left to try.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new FairyDataBaseHelper(app).getDBPath() + "fairytales.db110", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO tales (Nazvanie, Author, Long, Size, FileName) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"Ясный месяц", "Анна Лесная", "0:04", 1000, "sova.wav"});
        db.close();
        // Restarts the app so the list reads the new row.
        app = TaleApp.start().get();
        TaleApp.open(app, 0);
        // Each pass starts a download and steps on, so rows 0 to 4 are loading when the loop ends
        // on row 5.
        for (int i = 0; i < 5; i++) {
            click(app, R.id.LoadPlayPauseButton);
            click(app, R.id.NextButton);
        }
        click(app, R.id.LoadPlayPauseButton);
        // The looper is never idled in between, so no download has reported finishing and five are
        // still under way.
        assertEquals("Достигнуто максимально число одновременных загрузок.", toast());
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));

        // Next wraps from the last row to row 0, whose download is still loading.
        click(app, R.id.NextButton);
        assertEquals("Загрузка...", text(app, R.id.LoadPlayPauseButton));
    }

    private void download() {
        // Clears earlier toasts, so the wait below stops at this download's own toast.
        ShadowToast.reset();
        click(app, R.id.LoadPlayPauseButton);
        // idleUntil gives up after 500 rounds of 10 ms looper time plus 10 ms sleep, roughly 5 s
        // of each, and then idles once. A slower download leaves no toast for the assertions.
        TaleApp.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    private static byte[] served(String name) throws Exception {
        // Reads the served copy straight from disk for the byte comparison.
        return Files.readAllBytes(new File("stubs/tales", name).toPath());
    }
}
