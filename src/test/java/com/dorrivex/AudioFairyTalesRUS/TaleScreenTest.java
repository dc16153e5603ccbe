/*
 * Covers the tale screen reached from the list. It checks what opening a row shows, Prev and Next
 * stepping with wrap-around, playback through the activity's Player with its time label and seek
 * bar, one tale taking the player over from another, a missing file, and Delete. TaleApp.onDevice
 * sets up downloads beforehand: it copies the file into the tales folder and records its _id.
 * ShadowMediaPlayer's info provider sets each file's duration. Time moves only when idle advances
 * the main looper, and the button label and CurrentTime are read after each step.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static com.dorrivex.AudioFairyTalesRUS.TaleApp.click;
import static com.dorrivex.AudioFairyTalesRUS.TaleApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Open a tale, Prev / Next, Play / Pause / seek, Delete. */
@RunWith(RobolectricTestRunner.class)
public class TaleScreenTest {
    @Test
    public void tapOnRowShowsTheTaleAndItsButtons() throws Exception {
        // _id 2 is row 0's tale, so row 0 opens with its file present.
        TaleApp.onDevice(2, "lozhka.wav");
        SplashActivity app = TaleApp.start().get();

        TaleApp.open(app, 0);
        // The list screen is hidden, and Oglavlenie now shows the tale's title.
        assertEquals(View.GONE, app.findViewById(R.id.TalesListScreen).getVisibility());
        assertEquals("Волшебная ложка", text(app, R.id.Oglavlenie));
        assertTrue(text(app, R.id.FairyOpis).startsWith("Мальчик из бедной семьи"));
        // The picture's bitmap width shows the tale's own image was loaded.
        assertEquals(96, ((BitmapDrawable) ((ImageView) app.findViewById(R.id.FairyPicture)).getDrawable()).getBitmap().getWidth());
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        assertEquals(View.VISIBLE, app.findViewById(R.id.DeleteButton).getVisibility());

        // Opening another row updates every field. Without a file, the button offers a download
        // and Delete is hidden.
        TaleApp.open(app, 1);
        assertEquals("Лисичка и звёзды", text(app, R.id.Oglavlenie));
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));
        assertEquals(View.GONE, app.findViewById(R.id.DeleteButton).getVisibility());
    }

    @Test
    public void prevAndNextStepThroughTheTalesAndWrap() throws Exception {
        TaleApp.onDevice(2, "lozhka.wav");
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);

        // Prev from row 0 wraps round to the last tale.
        click(app, R.id.PrevButton);
        assertEquals("Храбрый ёжик", text(app, R.id.Oglavlenie));
        assertTrue(text(app, R.id.FairyOpis).startsWith("Ёжик боялся"));
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));

        // Next from the last tale wraps back to row 0, whose downloaded state shows again.
        click(app, R.id.NextButton);
        assertEquals("Волшебная ложка", text(app, R.id.Oglavlenie));
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        assertEquals(View.VISIBLE, app.findViewById(R.id.DeleteButton).getVisibility());

        click(app, R.id.NextButton);
        assertEquals("Лисичка и звёзды", text(app, R.id.Oglavlenie));
        assertEquals(View.GONE, app.findViewById(R.id.DeleteButton).getVisibility());
    }

    @Test
    public void playFollowsTheFileSeeksPausesAndEnds() throws Exception {
        // 3730000 ms is 1 h 2 min 10 s, long enough for the hours field and for a seek close to
        // the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3730000, 0));
        TaleApp.onDevice(2, "lozhka.wav");
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);

        click(app, R.id.LoadPlayPauseButton);
        assertEquals("Пауза", text(app, R.id.LoadPlayPauseButton));
        idle(1500);
        // 1.5 s of playback shows as 00:00:01, so the label counts whole seconds only.
        assertEquals("00:00:01", text(app, R.id.CurrentTime));

        SeekBar bar = app.findViewById(R.id.PlayBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener calls are made by hand in the order a drag produces them, with fromUser
        // passed as true.
        drag.onStartTrackingTouch(bar);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as 01:02:05.
        bar.setProgress(3725000);
        drag.onProgressChanged(bar, 3725000, true);
        drag.onStopTrackingTouch(bar);
        idle(100);
        assertEquals("01:02:05", text(app, R.id.CurrentTime));

        click(app, R.id.LoadPlayPauseButton);
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        idle(1000);
        // While paused, a second of idling leaves the label unchanged.
        assertEquals("01:02:05", text(app, R.id.CurrentTime));

        click(app, R.id.LoadPlayPauseButton);
        assertEquals("Пауза", text(app, R.id.LoadPlayPauseButton));
        // Playback resumed at 3725 s of 3730 s, so 6 s reaches the end and the label returns to
        // play.
        idle(6000);
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
    }

    @Test
    public void anotherTaleOpenWhilePlayingShowsItsOwnStateAndTakesThePlayerOver() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TaleApp.onDevice(2, "lozhka.wav");
        // _id 5 is row 1's tale, lisa.wav.
        TaleApp.onDevice(5, "lisa.wav");
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);
        click(app, R.id.LoadPlayPauseButton);
        // Row 0's tale plays for 2.5 s before the user moves on.
        idle(2500);

        click(app, R.id.NextButton);
        idle(200);
        // Row 1 shows its own stopped state, not row 0's progress.
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        assertEquals("00:00:00", text(app, R.id.CurrentTime));
        // Playing row 1 takes the Player away from row 0.
        click(app, R.id.LoadPlayPauseButton);
        idle(1500);
        assertEquals("00:00:01", text(app, R.id.CurrentTime));

        click(app, R.id.PrevButton);
        // Row 0 no longer holds the player, so it shows play.
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        click(app, R.id.NextButton);
        // Row 1 is still playing, so its button shows pause.
        assertEquals("Пауза", text(app, R.id.LoadPlayPauseButton));
    }

    @Test
    public void playWithTheFileGoneSaysSoAndTheOtherTalesStillPlay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TaleApp.onDevice(2, "lozhka.wav");
        TaleApp.onDevice(5, "lisa.wav");
        // The mark for _id 5 stays recorded while its file is gone.
        TaleApp.tale("lisa.wav").delete();
        // A device's MediaPlayer throws on a call that its state does not allow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);
        click(app, R.id.LoadPlayPauseButton);

        click(app, R.id.NextButton);
        click(app, R.id.LoadPlayPauseButton);
        // The missing file gives a toast, and the button stays on play.
        assertEquals("Невозможно открыть файл!", TaleApp.toast());
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));

        click(app, R.id.PrevButton);
        click(app, R.id.LoadPlayPauseButton);
        // Row 0 still plays after the failure. ASSERT would have failed any call the player's
        // state did not allow before this point.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(app, "Player")).isPlaying());
    }

    @Test
    public void deleteRemovesTheFileAndItsMarkAndStopsThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TaleApp.onDevice(2, "lozhka.wav");
        TaleApp.onDevice(5, "lisa.wav");
        SplashActivity app = TaleApp.start().get();
        TaleApp.open(app, 0);
        click(app, R.id.LoadPlayPauseButton);
        // Row 0 is playing while row 1, also downloaded, is opened.
        click(app, R.id.NextButton);

        // Deletes row 1's tale, the one on screen, not the one playing.
        click(app, R.id.DeleteButton);
        // An idle call-state event arrives after the delete. The stopped player must not be
        // resumed by it, as the label check on row 0 below shows.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(TaleApp.tale("lisa.wav").exists());
        assertEquals("Скачать", text(app, R.id.LoadPlayPauseButton));
        assertEquals(View.GONE, app.findViewById(R.id.DeleteButton).getVisibility());
        // The mark is gone from row 1 in this list.
        assertFalse(TaleApp.rows(app).get(1).endsWith("*"));

        // Back on row 0, which was playing: after the delete it shows play.
        click(app, R.id.PrevButton);
        SeekBar bar = app.findViewById(R.id.PlayBar);
        // Touching the seek bar with the player stopped must not change the label or fail.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        assertEquals("Слушать", text(app, R.id.LoadPlayPauseButton));
        // A fresh start reads the stored marks, and row 1 is still unmarked.
        assertFalse(TaleApp.rows(TaleApp.start().get()).get(1).endsWith("*"));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every post that falls due. The time label is
        // refreshed only through those posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
