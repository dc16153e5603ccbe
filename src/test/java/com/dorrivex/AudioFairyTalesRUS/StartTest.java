/*
 * Checks start-up: Splash hands over to SplashActivity, the bundled database is copied into the
 * external cache folder, and the list shows each tale with its author line and download mark. Two
 * tests pin down when the copy is made: an existing copy is kept across starts, and a copy cut
 * short by a read error is made again. The last test checks the typeface each text view carries.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The start, the tale list and the font text views. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCopiesTheDatabaseOnceAndOpensTheList() {
        SplashActivity app = TaleApp.start().get();
        // TaleApp.next holds the intent Splash started, which must target SplashActivity.
        assertEquals(SplashActivity.class.getName(), TaleApp.next.getComponent().getClassName());
        File db = new File(new FairyDataBaseHelper(app).getDBPath(), "fairytales.db110");
        assertTrue(db.getPath().startsWith(app.getExternalCacheDir().getPath()));
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A row is deleted from the copy before a second start. Seeing 4 rows afterwards shows
        // that start kept the copy instead of copying it again.
        copy.delete("tales", "Nazvanie = ?", new String[]{"Сова и луна"});
        copy.close();

        assertEquals(4, TaleApp.rows(TaleApp.start().get()).size());
    }

    @Test
    public void aCopyCutShortIsMadeAgainAtTheNextStart() {
        Resources real = RuntimeEnvironment.getApplication().getResources();
        // Resources whose raw streams fail partway, as a full disk would stop a copy.
        Resources full = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new FilterInputStream(real.openRawResource(id)) {
                    int reads;

                    @Override
                    public int read(byte[] buffer) throws IOException {
                        // The eleventh read(byte[]) throws, so only ten buffers are read before
                        // the failure.
                        if (++reads > 10) throw new IOException("No space left on device");
                        return super.read(buffer);
                    }
                };
            }
        };
        // createDataBase runs directly with the failing resources and returns here without
        // throwing.
        new FairyDataBaseHelper(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return full;
            }
        }).createDataBase();

        // The next normal start shows all five tales, so the cut-short copy was replaced.
        assertEquals(5, TaleApp.rows(TaleApp.start().get()).size());
    }

    @Test
    public void listShowsEveryTaleByTitleWithItsAuthorLineAndMark() {
        // HowMuchDownloaded 1 with item0 = 3 marks the tale with _id 3, which is the last row
        // below.
        TaleApp.prefs().edit()
                .putInt("HowMuchDownloaded", 1).putInt("item0", 3).commit();
        SplashActivity app = TaleApp.start().get();

        assertEquals("Оглавление", ((TextView) app.findViewById(R.id.Oglavlenie)).getText().toString());
        // Rows are in title order, and only the marked tale ends with " *".
        assertEquals(Arrays.asList(
                "Волшебная ложка | Пётр Ручьёв (0:04 - 1Mb)",
                "Лисичка и звёзды | Пётр Ручьёв (0:03 - 1Mb)",
                "Медведь-пекарь | Илья Горский (0:04 - 1Mb)",
                "Сова и луна | Анна Лесная (0:04 - 1Mb)",
                "Храбрый ёжик | Анна Лесная (0:04 - 1Mb) *"), TaleApp.rows(app));
    }

    @Test
    public void textViewsCarryTheirFonts() {
        SplashActivity app = TaleApp.start().get();
        assertEquals("fonts/wonderland.ttf", fontOf(app.findViewById(R.id.Oglavlenie)));
        assertEquals("fonts/fio.ttf", fontOf(app.findViewById(R.id.FairyOpis)));
    }

    private static String fontOf(TextView view) {
        Typeface typeface = view.getTypeface();
        // The shadow keeps the family name the Typeface was made from, which here is the font's
        // asset path.
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }
}
