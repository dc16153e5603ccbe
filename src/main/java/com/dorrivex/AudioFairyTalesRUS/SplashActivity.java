/*
 * Lists audio fairy tales from a SQLite table, shows the chosen tale's picture and description,
 * downloads its audio file into local storage with background tasks that resume from the partial
 * file, and plays it with a MediaPlayer. The shared cursor DBFairyPosition and the list position
 * FairyCursorPOS mark the shown tale. SetDownFairys, saved in SharedPreferences as a count plus
 * numbered keys, and SetDownloadingFairys, kept in memory, decide which panels appear and what the
 * single load/play/pause button says. That button's label is itself the state the click handler
 * dispatches on. A banner starts with Google Mobile Ads and, after its first load failure,
 * switches to Yandex banners reloaded every 40 seconds by mHandler. onCreate must build
 * preferences, storage, database and buttons before InitAppStart fills the list.
 */
package com.dorrivex.AudioFairyTalesRUS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.InitializationListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class SplashActivity extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * List position of the tale on the detail screen, or -1 until a row is clicked. It is compared
     * with CurrentPlay through equals, not ==, because both are boxed Integers and positions above
     * 127 are not cached, so == would compare distinct objects.
     */
    private Integer FairyCursorPOS = -1;
    private String StoragePath = "";
    private String m_dir = "";
    private List<String> m_subdirs = null;
    private ArrayAdapter<String> m_listAdapter = null;
    private ProgressBar DownProgress;
    private ListView FairyList;
    private ImageView FairyPicture,DownIcon;
    private LinearLayout TalesListScreen, TaleScreen,TaleDownPlayLayout,PlayStatusLayout;
    private Button DeleteFairyButton, LoadPlayPauseButton;
    private SeekBar PlayBar;
    private Cursor DBFairyPosition;
    private SQLiteDatabase database;
    private Typeface MyFont, MyFont2;
    private TextView AuthorItem;
    private TextView NazvItem;
    private TextView FairyOpis;
    private TextView Oglavlenie;
    private TextView CurrentTime;
    private ScrollView TaleScrollScreen;
    private TextView pathtext;
    private EditText input;
    private FairyDataBaseHelper DBHelper;
    private SharedPreferences FairyPrefs;
    private Context Mycon;
    private boolean AppIsRunning;
    private MediaPlayer Player;
    /**
     * The user's intent to play, separate from Player.isPlaying(). A call pauses the player but
     * leaves this true, which lets the call listener resume playback when the line goes idle.
     */
    private boolean PlayerIsPlaying = false;
    /**
     * List position whose file the player currently holds, or -1 after completion, failure or
     * delete. The seek bar, pause label and seek handling act on the player only when this equals
     * FairyCursorPOS.
     */
    private Integer CurrentPlay = -1;
    /**
     * SetDownloadingFairys holds the _id of each tale with a running task, and removing an id is
     * how a download is stopped. SetDownFairys holds the _id of each tale whose file is complete
     * on disk.
     */
    private TreeSet<Integer> SetDownloadingFairys, SetDownFairys;
    private Runnable runnable;
    /**
     * Drives the seek bar refresh every 100 ms. onStop and onDestroy set it to null on exit, and
     * the runnable reposts only while it is non-null, so the refresh chain ends there.
     */
    private Handler handler= new Handler();
    /**
     * True unless the user chose to exit or finish from the dialog. With true, pressing Home
     * leaves the player running, because onStop and onDestroy release it only when this is false.
     */
    private Boolean StayInBackground;
    /**
     * Separate from handler so that removing the ad timer in onPause cannot touch the seek bar
     * runnable.
     */
    private final Handler mHandler = new Handler();

    private  AdView adView;
    /**
     * Only the most recently started task is kept here. Earlier tasks keep running and are tracked
     * by id in SetDownloadingFairys.
     */
    FairyDownloadTask DownloadTask;
    /**
     * Starts true and flips to false on the first AdMob failure, and nothing sets it back. From
     * then on onPause and onResume skip the AdMob view and the timer reloads Yandex banners.
     */
    boolean AdmobOK =true;
    BannerAdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_main);


        // Permissions are requested first, before the storage folder is created and before the
        // phone state listener is registered.
        checkRazreshenie();

        InitializeSmallBanner();

        DownProgress = findViewById(R.id.progressBar1);

        // Created before any listener or task can read it. SetDownFairys is built later, inside
        // CheckDownloadedFairys.
        SetDownloadingFairys = new TreeSet<Integer>();

        Mycon = getBaseContext();
        MyFont = Typeface.createFromAsset(getAssets(), "fonts/wonderland.ttf");
        MyFont2 = Typeface.createFromAsset(getAssets(), "fonts/fio.ttf");

        // Must exist before CheckDownloadedFairys, which reads the storage path and the downloaded
        // ids from it.
        FairyPrefs = getSharedPreferences("Settings", MODE_PRIVATE);

        CheckDownloadedFairys();

        InitPrevButton();

        InitNextButton();

        // The database is opened before InitAppStart, whose UpdateFairyList runs the first query.
        CheckAndInitDBConnection();

        InitLoadPlayPauseButton();

        StartCallDetectService();

        InitPlayBar();

        InitSeekHandler();

        // The delete and load buttons are looked up before InitAppStart, because its list click
        // handler sets their text and visibility.
        InitDeleteButton();

        // Defaults to staying alive in the background, so leaving by Home keeps audio playing.
        StayInBackground=true;

        InitAppStart();

    }


    /**
     * Starts the Google Mobile Ads SDK, adds a standard banner to ForAdsLayout and loads it. A
     * load failure hands the slot over to Yandex.
     */
    private void InitializeSmallBanner() {
        // Инициализация мобильной рекламы
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = new AdView(this);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout=findViewById(R.id.ForAdsLayout);
        layout.addView(adView);

        AdRequest adRequest= new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError s) {
                // Only the first failure schedules the 40-second timer and loads a Yandex banner.
                // Any later failure just keeps AdmobOK false.
                if(AdmobOK) {

                    // Any pending run is removed before posting, so this failure starts one timer
                    // chain rather than adding a second one.
                    mHandler.removeCallbacks(timeUpdaterRunnable);
                    mHandler.postDelayed(timeUpdaterRunnable,40*1000);

                    LoadAdsYandex();
                }
                AdmobOK=false;
                Log.d("REFRESH","!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        });

    }



    /**
     * Stops and releases whatever is playing, deletes the shown tale's audio file, removes its id
     * from the downloaded set and the preferences, then rebuilds the list at the same position
     * with the Download label.
     */
    private void InitDeleteButton() {
        DeleteFairyButton = findViewById(R.id.DeleteButton);
        DeleteFairyButton.setTypeface(MyFont);



        OnClickListener DeleteFairyButtonListener = new OnClickListener() {
            public void onClick(View v) {


                // The player is released even when it holds a different tale, and CurrentPlay -1
                // makes the seek bar show zero.
                if (Player != null) {//при удалении необходимо выключить воизбежании ошибок
                    PlayerIsPlaying=false;
                    if (Player.isPlaying()) {
                        Player.stop();
                    }

                    Player.release();
                    Player = null;
                    CurrentPlay = -1;
                }
                //Удаление файла со звуком
                Cursor FairyFile = database.rawQuery("SELECT FileName FROM tales where _id=" + DBFairyPosition.getInt(0), null);

                FairyFile.moveToFirst();
                String ONEFile = FairyFile.getString(0);
                FairyFile.close();

                File df = new File(StoragePath + "/" + ONEFile);
                df.delete();

                DeleteFairyButton.setVisibility(View.GONE);

                // The in-memory set changes first, because DeleteFairyFromPrefs rewrites the
                // preferences from that set.
                SetDownFairys.remove(DBFairyPosition.getInt(0));
                DeleteFairyFromPrefs();

                // The row position is taken before UpdateFairyList installs a new adapter cursor,
                // then restored as the list selection.
                int newPOS = DBFairyPosition.getPosition();

                UpdateFairyList();

                FairyList.setSelection(newPOS);

                LoadPlayPauseButton.setText(R.string.Download);
                PlayStatusLayout.setVisibility(View.GONE);

                // Column 1 of the shared cursor is Nazvanie, the tale's title.
                ShowToastMessage("Сказка '" + DBFairyPosition.getString(1) + "' успешно удалена с вашего устройства.");
            }

        };
        DeleteFairyButton.setOnClickListener(DeleteFairyButtonListener);

    }

    /**
     * Builds the self-reposting runnable that mirrors playback position onto the seek bar and the
     * time label. onPrepared in PlayFairy starts it.
     */
    private void InitSeekHandler() {
        runnable=new Runnable() {
            @Override
            public void run() {

                // The bar follows the player only while the shown tale is the one loaded. Any
                // other tale shows 0.
                if(CurrentPlay.equals(FairyCursorPOS)) {
                    if(Player!=null) {
                        PlayBar.setProgress(Player.getCurrentPosition());
                    }
                }else {
                    PlayBar.setProgress(0);
                }

                // Progress is in milliseconds. For example, 3,723,500 ms gives 3723 s, so hours =
                // 1, minutes = 62 % 60 = 2, seconds = 3.
                int CurHours=PlayBar.getProgress() / 1000 /60/60;
                int CurMin=PlayBar.getProgress() / 1000/60 % 60;
                int CurSec=PlayBar.getProgress() / 1000 % 60;


                // Each part below 10 gets a leading zero, so the example above prints as 01:02:03.
                String Hours= (CurHours<10)? "0":"";
                String Min=(CurMin<10)?"0":"";
                String Sec=(CurSec<10)?"0":"";


                // The label is updated only while the activity is in the foreground. The chain
                // keeps running either way.
                if(AppIsRunning){
                CurrentTime.setText(Hours+CurHours+":"+Min+CurMin+":"+Sec+CurSec);}

                if(handler!=null){
                    handler.postDelayed(this, 100);
                }
            }
        };



    }

    /**
     * Wires user dragging of the seek bar to the player. The bar's maximum is the track duration
     * in ms, set in onPrepared.
     */
    private void InitPlayBar() {
        PlayBar=findViewById(R.id.PlayBar);

        PlayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes made by the runnable arrive with fromUser false, so they never
                // seek and cannot loop back into the player.
                if(fromUser){

                    // When a different tale is playing, a drag on this tale's bar snaps back to 0
                    // instead of moving the other tale.
                    if(CurrentPlay.equals(FairyCursorPOS)) {
                        Player.seekTo(progress);
                    }else{
                        seekBar.setProgress(0);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if(CurrentPlay.equals(FairyCursorPOS)) {
                    // Audio is muted for the whole drag, so the run of seekTo calls is silent.
                    // onStopTrackingTouch restores full volume.
                    Player.setVolume(0.0f,0.0f);
                }else{
                    seekBar.setProgress(0);
                }

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if(CurrentPlay.equals(FairyCursorPOS)) {
                    Player.setVolume(1.0f,1.0f);
                }else{

                    seekBar.setProgress(0);

                }
            }
        });

    }


    /**
     * Pauses playback while the phone rings or a call is active, and resumes it when the line is
     * idle again. Registration goes through TelephonyManager with LISTEN_CALL_STATE.
     */
    private void StartCallDetectService() {

        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {


                if(state==TelephonyManager.CALL_STATE_RINGING) {

                    if(Player!=null) {
                        Player.pause();

                    }
                }else{

                    if(state==TelephonyManager.CALL_STATE_IDLE){

                        // Playback resumes only if the user had been playing. PlayerIsPlaying is
                        // cleared on pause, delete, exit and failure, so a tale the user paused
                        // stays paused after the call.
                        if(PlayerIsPlaying&&!Player.isPlaying()){
                            Player.start();
                        }

                    }else if(state==TelephonyManager.CALL_STATE_OFFHOOK){

                        if(Player!=null) {
                            Player.pause();

                        }

                    }

                }

                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a telephony service, no listener is registered and calls do not affect playback.
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * One button serves four roles, and its current label decides the role: start a download, stop
     * a download, pause, or play.
     */
    private void InitLoadPlayPauseButton() {
        LoadPlayPauseButton = findViewById(R.id.LoadPlayPauseButton);
        LoadPlayPauseButton.setTypeface(MyFont);


        OnClickListener LoadButtonListener = new OnClickListener() {
            public void onClick(View v) {


                // Download and Play are matched exactly against their resource strings. Loading
                // and pause are matched by substring, because the loading label also carries a
                // percentage such as 'Загрузка(42%)'.
                if (LoadPlayPauseButton.getText().equals(getResources().getString(R.string.Download))) {//загрузка запускается
                    // At most five tasks run at once. THREAD_POOL_EXECUTOR lets them run in
                    // parallel instead of queuing on AsyncTask's default serial executor. The
                    // empty-string argument is not read.
                    if (SetDownloadingFairys.size() < 5) {//условие на возможное число потоков загрузки
                        DownloadTask=new FairyDownloadTask();
                        DownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                    } else {//мы получим лишь сообщение и ничего не загрузится
                        ShowToastMessage("Достигнуто максимально число одновременных загрузок.");
                    }
                } else if (LoadPlayPauseButton.getText().toString().contains("Загрузка")) {//загрузка может быть остановлена



                    // Only the id is removed here. The task's next onProgressUpdate finds the id
                    // gone and cancels itself, and the read loop then sees isCancelled.
                    SetDownloadingFairys.remove(DBFairyPosition.getInt(0));


                } else if (LoadPlayPauseButton.getText().toString().contains("Пауза")) {//пауза воспроизведения


                    // Cleared before pausing, so the call listener will not restart a tale the
                    // user paused.
                    PlayerIsPlaying=false;
                    if (Player != null) {
                        if (Player.isPlaying()) {
                            Player.pause();
                            LoadPlayPauseButton.setText(getResources().getString(R.string.Play));
                        }
                    }

                } else if (LoadPlayPauseButton.getText().equals(getResources().getString(R.string.Play))) {//воспроизведение

                    // The shown tale's file name comes from its _id, and PlayFairy opens it
                    // relative to StoragePath.
                    Cursor FairyFile = database.rawQuery("SELECT FileName FROM tales where _id=" + DBFairyPosition.getInt(0), null);

                    FairyFile.moveToFirst();
                    String ONEFile = FairyFile.getString(0);
                    FairyFile.close();

                    PlayFairy(ONEFile);

                    // The label becomes Pause only if PlayFairy ended with playback started. On
                    // failure it stays Play.
                    if (PlayerIsPlaying) {
                        LoadPlayPauseButton.setText(getResources().getString(R.string.Pause));
                    }

                }

            }

        };
        LoadPlayPauseButton.setOnClickListener(LoadButtonListener);

    }




    /**
     * The first branch handles a player busy on any file: it is stopped and rebuilt for the new
     * file. The second handles a paused player on the shown tale, which is resumed as it is. The
     * third handles an idle player on another tale, which is rebuilt. Only a new player gets the
     * listeners and prepare().
     */
    protected void PlayFairy(String ONEFile) {

        try {
            if (Player != null) {

                if (Player.isPlaying()) {
                    Player.stop();
                    Player.release();
                    Player = null;

                    Player = new MediaPlayer();

                    File f = new File(StoragePath + "/" + ONEFile);
                    FileInputStream fis = new FileInputStream(f);

                    // The player is given the descriptor rather than a path. If the descriptor is
                    // invalid, only a toast is shown and the code goes on to prepare().
                    if (fis.getFD().valid()) {

                        Player.setDataSource(fis.getFD());

                    } else {
                        ShowToastMessage("Невозможно открыть файл!");
                    }

                    // MediaPlayer documents that the caller may close the descriptor as soon as
                    // setDataSource returns, so closing the stream here does not stop playback.
                    fis.close();


                } else if (CurrentPlay.equals(FairyCursorPOS)) {


                        // The paused player is already prepared and has its listeners, so it just
                        // resumes and returns early. CurrentPlay stays the same.
                        Player.start();
                        PlayerIsPlaying=true;
                        return;


                } else {

                    // This player is paused or completed on another tale, so it is stopped and
                    // released before a new one is built for the shown file.
                    Player.stop();

                    Player.release();
                    Player = null;

                    Player = new MediaPlayer();

                    File f = new File(StoragePath + "/" + ONEFile);
                    FileInputStream fis = new FileInputStream(f);

                    if (fis.getFD().valid()) {

                        Player.setDataSource(fis.getFD());

                    } else {
                        ShowToastMessage("Невозможно открыть файл!");
                    }

                    fis.close();

                }


            } else {


                Player = new MediaPlayer();

                File f = new File(StoragePath + "/" + ONEFile);
                FileInputStream fis = new FileInputStream(f);

                if (fis.getFD().valid()) {

                    Player.setDataSource(fis.getFD());

                } else {
                    ShowToastMessage("Невозможно открыть файл!");
                }

                fis.close();
            }

            // Sets the bar maximum to the duration in ms, so bar units match getCurrentPosition
            // and seekTo. It then starts the 100 ms refresh runnable.
            Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlayBar.setMax(mp.getDuration());
                    handler.postDelayed(runnable, 100);
                }
            });

            Player
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // At the end of the track the intent flag is cleared. The label
                            // returns to Play only if this tale is still shown and the activity is
                            // in the foreground. CurrentPlay -1 then makes the bar read zero.
                            PlayerIsPlaying=false;
                            if (CurrentPlay.equals(FairyCursorPOS)) {
                                if(AppIsRunning) {
                                    LoadPlayPauseButton.setText(getResources().getString(R.string.Play));
                                }
                            }
                            CurrentPlay = -1;

                        }
                    });


            // prepare() is synchronous and blocks the UI thread while the local file is parsed.
            // The track starts only after it returns.
            Player.prepare();
            Player.setVolume(1.0f,1.0f);
            Player.start();
            // CurrentPlay records the list position, not the _id, so it stays comparable with
            // FairyCursorPOS.
            CurrentPlay = FairyCursorPOS;
            PlayerIsPlaying=true;
        }catch (Exception e){
            // Any failure, such as a missing or unreadable file, is shown and leaves PlayerIsPlaying
            // false, so the call listener will not restart playback. The unprepared player is
            // released, so the next Play builds a new one.
            PlayerIsPlaying=false;
            if (Player != null) {
                Player.release();
                Player = null;
            }
            CurrentPlay = -1;
            ShowToastMessage("Невозможно открыть файл!");
        }
    }

    /**
     * Shows a short custom-layout toast in MyFont2. While the activity is not in the foreground,
     * messages are dropped.
     */
    protected void ShowToastMessage(String message) {
        if(AppIsRunning) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.my_toast_layout, findViewById(R.id.mytoastlayout));

            TextView text = layout.findViewById(R.id.toasttext);
            text.setTypeface(MyFont2);
            text.setText(message);

            Toast toast = new Toast(getApplicationContext());

            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }

    }



    /**
     * Creates the helper on first use and reopens the database whenever it is missing or closed.
     * Each query method calls this first.
     */
    private void CheckAndInitDBConnection() {
        if (DBHelper == null) {
            DBHelper = new FairyDataBaseHelper(getApplicationContext());
        }
        if (database == null) {
            database = DBHelper.openDataBase();
        }
        if (!database.isOpen()) {
            database = DBHelper.openDataBase();
        }
    }

    /**
     * Loads a tale's picture blob and description by _id. Only the first two of the five selected
     * columns are used.
     */
    protected void ShowFairyDetails(int ID) {
        CheckAndInitDBConnection();
        Cursor FairyDetails = database.rawQuery("SELECT Pict, Opis, FileName, Size, Long FROM tales where _id=" + ID, null);

        FairyDetails.moveToFirst();

        byte[] outImage = FairyDetails.getBlob(0);
        // A null blob leaves the image view unchanged.
        if (outImage != null) {
            FairyPicture.setImageBitmap(BitmapFactory.decodeByteArray(outImage, 0, outImage.length));
        }


        FairyOpis.setText(FairyDetails.getString(1));
        FairyDetails.close();

    }

    /**
     * Moves the shared cursor back one row and refreshes the detail screen the same way a list
     * click does.
     */
    private void InitPrevButton() {
        Button PrevButton = findViewById(R.id.PrevButton);
        PrevButton.setTypeface(MyFont);

        OnClickListener PrevButtonListener = new OnClickListener() {
            public void onClick(View v) {

                // From the first row, moveToPrevious fails, so the cursor wraps to the last row.
                if (!DBFairyPosition.moveToPrevious()) {
                    DBFairyPosition.moveToLast();
                }
                // Kept in step with the cursor, because onResume repositions the cursor from this
                // value.
                FairyCursorPOS = DBFairyPosition.getPosition();

                ShowFairyDetails(DBFairyPosition.getInt(0));
                FairyList.setSelection(DBFairyPosition.getPosition());
                Oglavlenie.setText(DBFairyPosition.getString(DBFairyPosition.getColumnIndex("Nazvanie")));
                TaleScreen.setVisibility(View.VISIBLE);
                TaleDownPlayLayout.setVisibility(View.VISIBLE);
                DownProgress.setProgress(0);
                TaleScrollScreen.scrollTo(0, 0);


                // A downloaded tale shows Play, or Pause if the player holds this very tale and is
                // playing. A tale not downloaded shows Download, or the loading label while its
                // task runs.
                if (SetDownFairys.contains(DBFairyPosition.getInt(0))) {
                    LoadPlayPauseButton.setText(R.string.Play);
                    if (Player != null) {
                        if (Player.isPlaying() && CurrentPlay.equals(FairyCursorPOS)) {
                            LoadPlayPauseButton.setText(R.string.Pause);
                        }
                    }

                    PlayStatusLayout.setVisibility(View.VISIBLE);

                    DeleteFairyButton.setVisibility(View.VISIBLE);

                } else {
                    LoadPlayPauseButton.setText(R.string.Download);
                    if (SetDownloadingFairys.contains(DBFairyPosition.getInt(0))) {
                        LoadPlayPauseButton.setText("Загрузка...");
                    }
                    PlayStatusLayout.setVisibility(View.GONE);

                    DeleteFairyButton.setVisibility(View.GONE);
                }


            }

        };
        PrevButton.setOnClickListener(PrevButtonListener);

    }

    /**
     * Mirror of InitPrevButton, moving forward through the cursor.
     */
    private void InitNextButton() {
        Button NextButton = findViewById(R.id.NextButton);
        NextButton.setTypeface(MyFont);

        OnClickListener NextButtonListener = new OnClickListener() {
            public void onClick(View v) {

                // From the last row, moveToNext fails, so the cursor wraps to the first.
                if (!DBFairyPosition.moveToNext()) {
                    DBFairyPosition.moveToFirst();
                }
                FairyCursorPOS = DBFairyPosition.getPosition();

                ShowFairyDetails(DBFairyPosition.getInt(0));
                FairyList.setSelection(DBFairyPosition.getPosition());
                Oglavlenie.setText(DBFairyPosition.getString(DBFairyPosition.getColumnIndex("Nazvanie")));
                TaleScreen.setVisibility(View.VISIBLE);
                TaleDownPlayLayout.setVisibility(View.VISIBLE);
                DownProgress.setProgress(0);
                TaleScrollScreen.scrollTo(0, 0);

                // Same label rules as the previous button: Play or Pause for downloaded tales,
                // Download or loading otherwise.
                if (SetDownFairys.contains(DBFairyPosition.getInt(0))) {
                    LoadPlayPauseButton.setText(R.string.Play);
                    if (Player != null) {
                        if (Player.isPlaying() && CurrentPlay.equals(FairyCursorPOS)) {
                            LoadPlayPauseButton.setText(R.string.Pause);
                        }
                    }

                    PlayStatusLayout.setVisibility(View.VISIBLE);
                    DeleteFairyButton.setVisibility(View.VISIBLE);
                } else {
                    LoadPlayPauseButton.setText(R.string.Download);
                    if (SetDownloadingFairys.contains(DBFairyPosition.getInt(0))) {
                        LoadPlayPauseButton.setText("Загрузка...");
                    }
                    PlayStatusLayout.setVisibility(View.GONE);
                    DeleteFairyButton.setVisibility(View.GONE);
                }


            }

        };
        NextButton.setOnClickListener(NextButtonListener);

    }

    /**
     * Sets the folder that holds the audio files and loads the saved ids of downloaded tales into
     * SetDownFairys.
     */
    private void CheckDownloadedFairys() {

        StoragePath = FairyPrefs.getString("StoragePath", "");


        // The cache directory path ends with a slash, and file paths later add another '/'.
        // java.io.File collapses the doubled separator, so both forms reach the same file.
        StoragePath = getApplicationContext().getCacheDir().toString()+"/Tales/";




        if (StoragePath.equalsIgnoreCase("")) {
            File externalLocation = Environment.getExternalStorageDirectory();
            if(externalLocation==null){
                StoragePath= getApplicationContext().getFilesDir().toString();
            }else {

                StoragePath = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED) ? externalLocation.toString()
                        + "/FTales" : getApplicationContext().getFilesDir().toString();
            }

            File StoragePathAdress = new File(StoragePath);
            StoragePathAdress.mkdirs();

            if (!StoragePath.contains("/data/data")) {

                showDialog(1);

            }
        }


        // mkdirs creates the folder and any missing parents, and does nothing if the folder
        // already exists.
        File StoragePathAdress = new File(StoragePath);
        StoragePathAdress.mkdirs();



        //читаю список докачанных сказок
        int HowMannyDowned = FairyPrefs.getInt("HowMuchDownloaded", 0);

        SetDownFairys = new TreeSet<Integer>();

        for (int i = 0; i < HowMannyDowned; i++) {
            SetDownFairys.add(FairyPrefs.getInt("item" + i, 0));

        }


    }

    /**
     * Rebuilds the list adapter from an unfiltered query, binding title, author text and a
     * downloaded marker per row.
     */
    private void UpdateFairyList() {


        // With an empty query, the patterns become '%', '%%' and '% %', and '%' matches every
        // non-null title, so all tales are listed.
        Cursor cursor = fetchRecordsByQuery("");
        // The cursor's lifecycle is tied to the activity, which deactivates and requeries it with
        // the activity's stop and restart.
        startManagingCursor(cursor);

        // DownIcon is a constant '0' column. It exists only so the binder gets a call for the icon
        // view.
        String[] from = new String[]{"Nazvanie", "Author", "DownIcon"};
        int[] to = new int[]{R.id.Nazvanie_item, R.id.Author_item, R.id.downloaded_item};

        SimpleCursorAdapter ca = new SimpleCursorAdapter(Mycon, R.layout.fairytales_listitem, cursor, from, to);
        FairyList.setAdapter(ca);

        ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @SuppressLint("CutPasteId")
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {


                // The marker is shown when the row's _id (column 0) is in SetDownFairys, so it
                // reflects the set at binding time.
                if (column == cursor.getColumnIndex("DownIcon")) {

                    DownIcon = (ImageView) view;

                    if (SetDownFairys.contains(cursor.getInt(0))) {

                        DownIcon.setVisibility(View.VISIBLE);

                    } else {
                        DownIcon.setVisibility(View.GONE);
                    }


                }

                // Column 2 holds the composed author text built in fetchRecordsByQuery. Returning
                // true tells the adapter the view is already bound.
                if (column == cursor.getColumnIndex("Author")) {

                    AuthorItem = (TextView) view;

                    AuthorItem.setText(cursor.getString(2));

                    return true;
                } else if (column == cursor.getColumnIndex("Nazvanie")) {

                    NazvItem = (TextView) view;

                    NazvItem.setText(cursor.getString(1));



                }
                // Returning true for every column also stops the adapter from binding the literal
                // '0' into the icon ImageView.
                return true;
            }


        });

    }

    /**
     * Selects id, title and a composed author label, filtered by three LIKE patterns on the
     * upper-cased query and sorted by title. The values are bound as arguments, not concatenated
     * into the SQL.
     */
    public synchronized Cursor fetchRecordsByQuery(String query) {
        CheckAndInitDBConnection();

        String upperQuery = query.toUpperCase();
        // The patterns match a title prefix, any substring, or a word start after a space. For
        // 'kot' they become 'KOT%', '%KOT%' and '% KOT%'. SQLite LIKE ignores case only for ASCII
        // letters. The size part is Size/(1024*1024)+1: for an integer Size of 5,000,000 that is 4
        // + 1 = 5 Mb.
        return database.rawQuery(
                "SELECT _id, Nazvanie, Author, '0' as DownIcon FROM "
                        + "(SELECT _id, Nazvanie, (Author || ' (' || Long || ' - ' || (Size/(1024*1024)+1) || 'Mb)') as Author FROM tales WHERE Nazvanie LIKE ?"
                        + " OR " + "Nazvanie LIKE ?" + " OR " + "Nazvanie LIKE ?) order by Nazvanie",
                new String[]{upperQuery + "%", "%" + upperQuery + "%", "% " + upperQuery + "%"});
    }

    /**
     * Finds the screen views, shows only the list, and installs the row click that opens a tale's
     * detail screen. It then fills the list.
     */
    private void InitAppStart() {
        FairyOpis = findViewById(R.id.FairyOpis);
        CurrentTime=findViewById(R.id.CurrentTime);

        TaleScreen = findViewById(R.id.TaleScreen);
        TaleScreen.setVisibility(View.GONE);

        PlayStatusLayout=findViewById(R.id.PlayStatusLayout);
        PlayStatusLayout.setVisibility(View.GONE);


        TalesListScreen = findViewById(R.id.TalesListScreen);
        TalesListScreen.setVisibility(View.VISIBLE);

        TaleDownPlayLayout = findViewById(R.id.TaleDownPlayLayout);
        TaleDownPlayLayout.setVisibility(View.GONE);

        FairyPicture = findViewById(R.id.FairyPicture);

        Oglavlenie = findViewById(R.id.Oglavlenie);

        TaleScrollScreen = findViewById(R.id.scrollView1);

        FairyList = findViewById(R.id.fairylist);

        FairyList.setClickable(true);
        FairyList.setSelection(0);

        FairyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // For a cursor adapter, the item is the adapter's own cursor moved to this row.
                // DBFairyPosition is therefore shared with the adapter, which moves it while
                // binding rows, and onResume repositions it from FairyCursorPOS.
                DBFairyPosition = (Cursor) parent.getItemAtPosition(position);

                FairyCursorPOS = position;

                TalesListScreen.setVisibility(View.GONE);
                Oglavlenie.setText(DBFairyPosition.getString(DBFairyPosition.getColumnIndex("Nazvanie")));
                TaleScreen.setVisibility(View.VISIBLE);
                TaleDownPlayLayout.setVisibility(View.VISIBLE);
                DownProgress.setProgress(0);


                if (SetDownFairys.contains(DBFairyPosition.getInt(0))) {//сказка есть на устройстве
                    LoadPlayPauseButton.setText(R.string.Play);
                    if (Player != null) {
                        if (Player.isPlaying() && CurrentPlay.equals(FairyCursorPOS)) {
                            LoadPlayPauseButton.setText(R.string.Pause);
                        }
                    }

                    PlayStatusLayout.setVisibility(View.VISIBLE);
                    DeleteFairyButton.setVisibility(View.VISIBLE);

                } else {
                    LoadPlayPauseButton.setText(R.string.Download);
                    if (SetDownloadingFairys.contains(DBFairyPosition.getInt(0))) {
                        LoadPlayPauseButton.setText("Загрузка...");
                    }
                    PlayStatusLayout.setVisibility(View.GONE);
                    DeleteFairyButton.setVisibility(View.GONE);
                }

                ShowFairyDetails(DBFairyPosition.getInt(0));

                TaleScrollScreen.scrollTo(0, 0);
            }
        });



        // Filling the list comes last, because it needs FairyList and the fonts and sets built
        // earlier.
        UpdateFairyList();

    }



    /**
     * Back from the detail screen returns to the list. Back on the list opens exit dialog 0.
     * Either way the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Обрабатываем события нажатия кнопок

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (TalesListScreen.getVisibility() == View.GONE) {
                //Возвращаемся к списку сказок

                TaleScreen.setVisibility(View.GONE);
                TalesListScreen.setVisibility(View.VISIBLE);
                Oglavlenie.setText(R.string.Oglavlenie);

            } else {
                showEXITmessage();

            }


            return true;
        }

        return false;
    }

    void showEXITmessage() {
        // Managed dialogs are built once per id and then reused. If onCreateDialog returns null,
        // nothing is cached, so the next back press builds it again.
        showDialog(0);
    }

    /**
     * Reports only whether an active network exists, not whether the server can be reached.
     */
    public boolean CheckInet(){

        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return  networkInfo != null ;

    }

    /**
     * Builds the three managed dialogs: 0 for exit or rating, 1 for choosing the storage folder,
     * and 2 for creating a new folder inside the one being browsed.
     */
    @SuppressLint("InflateParams")
    protected Dialog onCreateDialog(int id) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this).setInverseBackgroundForced(true);






        if (id == 0) {
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vote_dialog_body, findViewById(R.id.vote_dialog_body_lay));
            TextView text = layout.findViewById(R.id.dialogtitletext);
            text.setTypeface(MyFont);
            TextView message = layout.findViewById(R.id.message);
            message.setTypeface(MyFont);
            Button voteexitbutton = layout.findViewById(R.id.voteexitbutton);
            voteexitbutton.setTypeface(MyFont);
            Button votebutton = layout.findViewById(R.id.votebutton);
            votebutton.setTypeface(MyFont);

            // If something is playing, the dialog offers to minimize. If not, and the network is
            // up and the user has not been asked before, it asks for a rating and sets MayBeVoted
            // at once so the question comes only once. Otherwise, running downloads send the app
            // to the home screen so they continue, with no dialog kept or shown, and with none
            // running the activity finishes.
            if (Player != null) {//при выходе нужно отключить плеер

                if (Player.isPlaying()) {
                    text.setText("Выход");
                    message.setText("Вы действительно хотите выйти из приложения?");
                    votebutton.setText("Свернуть");
                }else{
                    if(CheckInet()&&!FairyPrefs.getBoolean("MayBeVoted", false)) {
                        text.setText("Пожалуйста, поделитесь своими впечатлениями.");
                        message.setText("Именно Ваши комментарии и пожелания помогут сделать наше приложение лучше.");

                        SharedPreferences.Editor editor = FairyPrefs.edit();
                        editor.putBoolean("MayBeVoted", true);
                        editor.commit();

                    }else{
                        if(!SetDownloadingFairys.isEmpty()) {

                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                            return null;

                        }else {
                            StayInBackground=false;
                            finish();
                        }
                    }
                }

            } else {
                if(CheckInet()&&!FairyPrefs.getBoolean("MayBeVoted", false)) {
                    text.setText("Пожалуйста, поделитесь своими впечатлениями.");
                    message.setText("Именно Ваши комментарии и пожелания помогут сделать наше приложение лучше.");

                    SharedPreferences.Editor editor = FairyPrefs.edit();
                    editor.putBoolean("MayBeVoted", true);
                    editor.commit();

                }else{
                    if(!SetDownloadingFairys.isEmpty()) {

                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                            return null;

                    }else {
                        StayInBackground = false;
                        finish();
                    }
                }
            }



            // Exit marks StayInBackground false before finish, so onStop releases the player and
            // ends the seek refresh.
            OnClickListener voteexitbuttonListener = new OnClickListener() {
                public void onClick(View v) {


                    StayInBackground=false;

                    finish();
                }

            };

            OnClickListener votebuttonListener = new OnClickListener() {
                public void onClick(View v) {
                    Button votebutton = (Button) v;

                    // The second button's label picks its role. The minimize label sends the user
                    // to the home screen and keeps the activity and playback alive. Any other
                    // label opens the store page for the app and finishes.
                    if(votebutton.getText().toString().contains("Свернуть")){
                        dismissDialog(0);

                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);

                    }else {


                        SharedPreferences.Editor editor = FairyPrefs.edit();
                        editor.putBoolean("MayBeVoted", true);
                        editor.apply();

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/details?id=com.dorrivex.AudioFairyTalesRUS"));
                        startActivity(browserIntent);

                        StayInBackground=false;
                        finish();
                    }
                }

            };


            voteexitbutton.setOnClickListener(voteexitbuttonListener);
            votebutton.setOnClickListener(votebuttonListener);


            // Not cancelable, so back and outside taps do nothing and only the two buttons close
            // it.
            builder.setCancelable(false);
            builder.setView(layout);


        }


        if (id == 1) {

            checkRazreshenie();

            // m_subdirs also backs the adapter. updateDirectory changes this same list in place,
            // so the adapter sees each change.
            m_subdirs = getDirectories(StoragePath);

            // Browsing starts at the current storage path. m_dir changes as the user moves, and
            // StoragePath changes only when OK accepts it.
            m_dir = StoragePath;

            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dic_dialog_body, findViewById(R.id.dic_dialog_layout));

            TextView text = layout.findViewById(R.id.dictitletext);
            text.setTypeface(MyFont);

            pathtext = layout.findViewById(R.id.pathtext);
            pathtext.setTypeface(MyFont2);
            pathtext.setText(m_dir);

            Button dicokbutton = layout.findViewById(R.id.dicokbutton);
            dicokbutton.setTypeface(MyFont);

            Button diccancelbutton = layout.findViewById(R.id.diccancelbutton);
            diccancelbutton.setTypeface(MyFont);

            Button diccreatebutton = layout.findViewById(R.id.diccreatebutton);
            diccreatebutton.setTypeface(MyFont);


            OnClickListener diccreatebuttonListener = new OnClickListener() {
                public void onClick(View v) {
                    showDialog(2);
                }

            };

            OnClickListener diccancelbuttonListener = new OnClickListener() {
                public void onClick(View v) {

                    // Cancel saves the unchanged current path, so the preference holds the path in
                    // use.
                    SharedPreferences.Editor editor = FairyPrefs.edit();
                    editor.putString("StoragePath", StoragePath);
                    editor.apply();

                    dismissDialog(1);
                }

            };

            OnClickListener dicokbuttonListener = new OnClickListener() {
                public void onClick(View v) {

                    // Writability is tested by creating and deleting a scratch subfolder. Only if
                    // that succeeds does m_dir become the storage path and get saved.
                    File myTestFolder = new File(m_dir + "/mytesttmp");

                    if (myTestFolder.mkdirs()) {

                        myTestFolder.delete();

                        StoragePath = m_dir;

                        SharedPreferences.Editor editor = FairyPrefs.edit();
                        editor.putString("StoragePath", StoragePath);
                        editor.apply();

                        dismissDialog(1);
                    } else {
                        ShowToastMessage("Выбранный каталог недоступен для записи!\nВыберите другой каталог.");
                    }
                }

            };

            dicokbutton.setOnClickListener(dicokbuttonListener);
            diccancelbutton.setOnClickListener(diccancelbuttonListener);
            diccreatebutton.setOnClickListener(diccreatebuttonListener);


            ListView List = layout.findViewById(R.id.diclist);

            List.setClickable(true);
            List.setSelection(0);


            m_listAdapter = createListAdapter(m_subdirs);
            List.setAdapter(m_listAdapter);

            List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    String selected = (String) parent.getItemAtPosition(position);


                    // A folder name is joined without a doubled slash at the root: '/' plus
                    // 'sdcard' gives '/sdcard', and '/sdcard' plus 'Music' gives '/sdcard/Music'.
                    if (!selected.equals("..")) {

                        if (m_dir.equals("/")) {
                            m_dir = m_dir + selected;
                        } else {
                            m_dir = m_dir + "/" + selected;
                        }

                    } else {
                        // '..' moves to the parent, for example '/sdcard/Music' to '/sdcard' and
                        // '/sdcard' to '/'. At '/' it stays put.
                        if (!m_dir.equals("/")) {

                            m_dir = new File(m_dir).getParent();
                        }
                    }

                    updateDirectory();

                }

            });


            builder.setCancelable(false);
            builder.setView(layout);

        }


        if (id == 2) {
            checkRazreshenie();

            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.new_folder_dialog, findViewById(R.id.new_folder_layout));

            input = layout.findViewById(R.id.editText1);
            input.setTypeface(MyFont2);

            Button createOKbutton = layout.findViewById(R.id.createOKbutton);
            createOKbutton.setTypeface(MyFont);

            Button createcancelbutton = layout.findViewById(R.id.createcancelbutton);
            createcancelbutton.setTypeface(MyFont);

            OnClickListener createOKbuttonListener = new OnClickListener() {
                public void onClick(View v) {

                    String NewDirName = input.getText().toString();

                    // On success, the browser moves into the new folder. An empty name yields
                    // m_dir plus '/', which File reads as m_dir itself; it exists, so a toast
                    // reports the failure.
                    if (createSubDir(m_dir + "/" + NewDirName)) {

                        m_dir = m_dir + "/" + NewDirName;
                        updateDirectory();
                    } else {
                        ShowToastMessage("Не могу создать каталог: " + NewDirName);
                    }

                    // Both buttons clear the field and hide the keyboard, because the cached
                    // dialog is reused on its next showing.
                    input.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    dismissDialog(2);

                }

            };

            OnClickListener cancelbuttonListener = new OnClickListener() {
                public void onClick(View v) {

                    input.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    dismissDialog(2);

                }

            };
            createcancelbutton.setOnClickListener(cancelbuttonListener);
            createOKbutton.setOnClickListener(createOKbuttonListener);


            builder.setView(layout).setCancelable(false);

        }

        return builder.create();
    }


    /**
     * Returns true only when the folder did not exist and mkdirs created it. An existing folder
     * counts as failure.
     */
    private boolean createSubDir(String newDir) {
        File myNewFolder = new File(newDir);
        if (!myNewFolder.exists()) {

            return myNewFolder.mkdirs();
        }
        return false;

    }

    /**
     * On API 23 and later, requests storage write and phone state permissions separately, each
     * only if not yet granted. Both use the same request code.
     */
    private void checkRazreshenie(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
            }
        }


    }

    /**
     * Relists the folders of m_dir into the adapter's backing list and shows the new path.
     */
    protected void updateDirectory() {

        m_subdirs.clear();
        m_subdirs.addAll(getDirectories(m_dir));
        m_listAdapter.notifyDataSetChanged();

        pathtext.setText(m_dir);
    }

    /**
     * Builds the folder-list adapter over the given list without copying it. The getView override
     * only delegates to the default row view.
     */
    private ArrayAdapter<String> createListAdapter(List<String> items) {
        return new ArrayAdapter<String>(Mycon, R.layout.diritem, R.id.dirtextitem, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return super.getView(position, convertView, parent);
            }
        };
    }

    /**
     * Returns '..' plus the names of the subfolders of dir, sorted. A missing path, a non-folder,
     * or an unreadable folder (listFiles null throws inside the try) yields just '..'.
     */
    private List<String> getDirectories(String dir) {
        List<String> dirs = new ArrayList<String>();
        dirs.add("..");


        try {
            File dirFile = new File(dir);

            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return dirs;
            }

            for (File file : Objects.requireNonNull(dirFile.listFiles())) {
                if (file.isDirectory()) {
                    dirs.add(file.getName());
                }

            }

        } catch (Exception e) {
        }
        // The sort is String natural order, which is case-sensitive, so '..', 'Music', 'alarms'
        // come out in that order. '..' is usually first but not for names starting with characters
        // below '.'.
        Collections.sort(dirs);
        return dirs;
    }


    /**
     * Marks the activity as not in the foreground, which silences toasts and label updates from
     * tasks and handlers. It also stops the ad timer and pauses the AdMob view if that is still in
     * use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppIsRunning=false;

        mHandler.removeCallbacks(timeUpdaterRunnable);

        if(AdmobOK) {
            adView.pause();
        }
    }

    /**
     * Writes the downloaded set as a count plus item keys in ascending id order. For example, {3,
     * 7, 12} gives HowMuchDownloaded = 3, item0 = 3, item1 = 7, item2 = 12. One editor gathers all
     * the puts, so each commit carries the earlier ones too.
     */
    public void AddFairyToPrefs() {// метод для сохранения сказки, помечает скачанные сказки
        Iterator<Integer> setIterator = SetDownFairys.iterator();

        SharedPreferences.Editor editor = FairyPrefs.edit();
        editor.putInt("HowMuchDownloaded", SetDownFairys.size());

        editor.apply();

        int number = 0;
        while (setIterator.hasNext()) {
            editor.putInt("item" + number, setIterator.next());
            editor.commit();

            number++;
        }
    }

    /**
     * Rewrites the same keys after a removal. Item keys past the new count remain stored but are
     * never read, because loading stops at the count.
     */
    public void DeleteFairyFromPrefs() {// метод помечает скачанные сказки после удаления

        Iterator<Integer> SetInt = SetDownFairys.iterator();

        SharedPreferences.Editor editor = FairyPrefs.edit();

        editor.putInt("HowMuchDownloaded", SetDownFairys.size());
        editor.apply();

        int number = 0;
        while (SetInt.hasNext()) {
            editor.putInt("item" + number, SetInt.next());
            editor.commit();

            number++;
        }
    }



    /**
     * Downloads one tale's audio file in the background and appends to any partial file.
     * onPreExecute captures the shown tale on the UI thread. onProgressUpdate checks the stop
     * signal. AsyncTask then calls onPostExecute on normal completion or onCancelled after cancel.
     */
    class FairyDownloadTask extends AsyncTask<String, Integer, Void> {
        /**
         * Error kind flags set by the background thread and read by the completion callbacks to
         * choose the message. FileError has priority, then NetError, then Error.
         */
        boolean FileError = false;
        boolean NetError = false;
        boolean Error = false;
        String FileName;
        String URLString;
        String Nazvanie;
        Integer ID;

        @Override
        protected Void doInBackground(String... Adress) {
            try {
                URL url = new URL(URLString);
                URLConnection connection = url.openConnection();


                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);




                // The current length of any partial file is the resume offset. It is 0 when no
                // file exists yet.
                File DownloadingFile=new File(StoragePath + "/" + FileName);

                // докачиваем с того места, где остановились
                connection.setRequestProperty("Range", "bytes=" + DownloadingFile.length() + "-");

                connection.connect();
                // определяем длину файла

                int lenghtOfFile = (int) (connection.getContentLength() + DownloadingFile.length());

                // загружаем файл
                if(lenghtOfFile>=DownloadingFile.length()) {

                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    // записываем файл
                    OutputStream outStream= new FileOutputStream(StoragePath + "/" + FileName,true);




                    byte data[] = new byte[1024];
                    long total = DownloadingFile.length();
                    int count = -1;



                    while (true) {//пока не закончим скачивание
                        try {
                            count = inputStream.read(data);
                            if (count == -1) {
                                break;
                            }
                        }catch(Exception e){
                            Log.d("!!!!!!!!!!!!!!!!!!",e.toString());
                            NetError=true;
                            cancel(true);
                            break;
                        }
                        // The bytes just read are not written after a cancel, and the partial file
                        // stays on disk for the next resume.
                        if (isCancelled()) {//закачку отменили
                            outStream.close();
                            break;
                        }
                        total = total + count;
                        // Percent of the full size: 650,000 of 1,000,000 gives 65.
                        publishProgress((int) (((float) total / lenghtOfFile) * 100f));
                        // Записываем данные в файл
                        outStream.write(data, 0, count);
                    }



                    outStream.flush();
                    outStream.close();
                    inputStream.close();
                }


            } catch (Exception e) {

                Log.d("!!!!!!!!!!!!!!!!!!",e.toString());
                // Classified by class name. java.net exceptions such as an unknown host or a
                // socket timeout count as network errors. HttpURLConnection reports a 404 as
                // FileNotFoundException, which counts as a file error, as does a local file that
                // cannot be opened.
                if(e.getClass().getName().contains("java.net")){
                    NetError=true;
                }
                if(e.getClass().getName().contains("java.io.FileNotFound")){
                    FileError=true;
                }
                Error=true;
                cancel(true);
            }
            return null;
        }

        /**
         * Runs on the UI thread and doubles as the stop check. When the user stops a download, its
         * id leaves SetDownloadingFairys and this call cancels the task.
         */
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);
            if(!SetDownloadingFairys.contains(ID)){
                cancel(true);
            }
            if(AppIsRunning) {
                // Progress is shown only if the shown tale is the one being downloaded and the
                // activity is in the foreground.
                if (DBFairyPosition.getInt(0) == ID) {

                    LoadPlayPauseButton.setText("Загрузка(" + progress[0] + "%)");

                    DownProgress.setProgress(progress[0]);
                }
            }

        }

        /**
         * On a normal finish, the id moves from the downloading set to the downloaded set, the
         * preferences are saved, and the list is rebuilt so the marker appears.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SetDownloadingFairys.remove(ID);
            if (isCancelled()) {
                if(AppIsRunning) {
                    LoadPlayPauseButton.setText(getResources().getString(R.string.Download));


                    DownProgress.setProgress(0);
                    if (FileError) {
                        ShowToastMessage("Ошибка загрузки файла!\nФайл не найден.");

                    } else {
                        if (NetError) {
                            ShowToastMessage("Невозможно загрузить файл!\nПроверьте наличие доступа к сети Internet.");
                        } else {
                            if (Error) {
                                ShowToastMessage("Ошибка загрузки файла!");
                            } else {
                                ShowToastMessage("Загрузка отменена");

                            }
                        }
                    }


                }
            } else {
                SetDownFairys.add(ID);
                AddFairyToPrefs();

                if(AppIsRunning) {
                    ShowToastMessage("Загрузка сказки '" + Nazvanie + "' завершена.");
                    //обновляем список сказок, чтобы отметить скачанную
                    int aktSPISOKPos = DBFairyPosition.getPosition();

                    UpdateFairyList();

                    // The detail screen switches to Play only when it still shows the finished
                    // tale.
                    if (DBFairyPosition.getInt(0) == ID) {
                        if (TaleScreen.getVisibility() == View.VISIBLE) {
                            FairyList.setSelection(aktSPISOKPos);

                            LoadPlayPauseButton.setText(R.string.Play);

                            PlayStatusLayout.setVisibility(View.VISIBLE);
                            DeleteFairyButton.setVisibility(View.VISIBLE);

                            DownProgress.setProgress(0);
                        }
                    }
                }



            }


        }

        /**
         * Runs instead of onPostExecute after a cancel. It frees a download slot, resets the shown
         * tale's button if it is this one, and reports the reason. ShowToastMessage drops the
         * message when the activity is in the background.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            SetDownloadingFairys.remove(ID);
            if (DBFairyPosition.getInt(0) == ID) {
                LoadPlayPauseButton.setText(getResources().getString(R.string.Download));
                DownProgress.setProgress(0);
            }
            if (FileError) {
                ShowToastMessage("Ошибка загрузки файла!\nФайл не найден.");

            } else {
                if (NetError) {
                    ShowToastMessage("Невозможно загрузить файл!\nПроверьте наличие доступа к сети Internet.");
                } else {
                    if (Error) {
                        ShowToastMessage("Ошибка загрузки файла!");
                    } else {
                        ShowToastMessage("Загрузка отменена");

                    }
                }
            }

        }

        /**
         * Runs on the UI thread before the download starts. It reads _id (column 0) and title
         * (column 1) from the shared cursor, reserves a slot in SetDownloadingFairys, and builds
         * the URL from the ServerURL string plus the file name.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadPlayPauseButton.setText("Загрузка...");
            ID=DBFairyPosition.getInt(0);
            Nazvanie=DBFairyPosition.getString(1);
            SetDownloadingFairys.add(ID);


            DownProgress.setMax(100);
            DownProgress.setProgress(0);
            //получаем все соответствующие данные
            Cursor FairyFile = database.rawQuery("SELECT FileName FROM tales where _id=" + ID, null);


            FairyFile.moveToFirst();
            FileName= FairyFile.getString(0);
            URLString= getResources().getString(R.string.ServerURL)+FileName;
            FairyFile.close();
        }


    }

    /**
     * Marks the activity as in the foreground, puts the shared cursor back on FairyCursorPOS
     * because list binding may have moved it, and refreshes the label and play panel. It also
     * restarts the 40-second ad timer and resumes the AdMob view if that is still used.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppIsRunning=true;

        DownProgress.setProgress(0);
        if(FairyCursorPOS!=-1) {

            DBFairyPosition.moveToPosition(FairyCursorPOS);

            FairyList.setSelection(DBFairyPosition.getPosition());

            // The label is set again only on a visible detail screen with an existing player:
            // Pause if that tale is playing, Play otherwise.
            if (SetDownFairys.contains(DBFairyPosition.getInt(0))) {
                if (TaleScreen.getVisibility() == View.VISIBLE) {
                    if (Player != null) {
                        if (Player.isPlaying() && CurrentPlay.equals(FairyCursorPOS)) {
                            LoadPlayPauseButton.setText(R.string.Pause);
                        } else {
                            LoadPlayPauseButton.setText(R.string.Play);
                        }
                    }

                    PlayStatusLayout.setVisibility(View.VISIBLE);

                }
            }
        }
        mHandler.postDelayed(timeUpdaterRunnable,40*1000);
            if(AdmobOK) {
                adView.resume();
            }




    }

    /**
     * Cleans up only on an exit the user chose. Nulling handler and runnable ends the seek refresh
     * chain, and the player is stopped and released.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if(!StayInBackground){
            PlayerIsPlaying=false;


            handler=null;
            runnable=null;

            if (Player != null) {

                if (Player.isPlaying()) {
                    Player.stop();
                }

                Player.release();
                Player = null;

            }
        }

    }


    /**
     * Same cleanup as onStop, guarded by the same flag. When StayInBackground is true, the player
     * is not released here.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if(!StayInBackground){
            handler=null;
            runnable=null;

            if (Player != null) {

                if (Player.isPlaying()) {
                    Player.stop();
                }

                Player.release();
                Player = null;
            }
        }

    }

    /**
     * Every 40 seconds, loads a fresh Yandex banner once AdMob has failed. While AdMob works it
     * only reschedules itself, until onPause removes it.
     */
    private final Runnable timeUpdaterRunnable = new Runnable() {
        public void run() {

            if(!AdmobOK) {
                LoadAdsYandex();
            }

            mHandler.postDelayed(this, 40*1000);
        }
    };


    /**
     * Removes and destroys the AdMob view and any earlier Yandex banner, then adds and loads a new
     * sticky Yandex banner as wide as the full screen. Each call therefore leaves a single banner
     * in the layout.
     */
    void LoadAdsYandex(){
        LinearLayout layout=findViewById(R.id.ForAdsLayout);


        if(adView!=null){

            layout.removeView(adView);
            adView.destroy();
        }

        com.yandex.mobile.ads.common.MobileAds.initialize(this, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                Log.d("", "SDK initialized");
            }
        });



        if(mAdView!=null){

            layout.removeView(mAdView);
            mAdView.destroy();
        }

        mAdView = new BannerAdView(this);

        mAdView.setAdSize(com.yandex.mobile.ads.banner.AdSize.stickySize(com.yandex.mobile.ads.banner.AdSize.FULL_SCREEN.getWidth()));


        mAdView.setAdUnitId("YOUR_YANDEX_BANNER_UNIT_ID");
        layout.addView(mAdView);

        com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Log.d("YANDEX","LOAD ADS!!!!!!!");

    }

}
