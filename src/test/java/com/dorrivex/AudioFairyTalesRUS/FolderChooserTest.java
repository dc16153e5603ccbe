/*
 * Opens the folder chooser with showDialog(1) and drives it through its list rows and buttons. It
 * checks the path label, the listed entries, the folders made on disk and the StoragePath
 * preference. In every listing shown, row 0 is ".." and steps up, and the other rows are
 * sub-folders in name order. Creating a folder goes through a second dialog: its OK makes the
 * folder inside the current path and moves the chooser into it.
 */
package com.dorrivex.AudioFairyTalesRUS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The folder chooser (dialog 1) and its new-folder prompt (dialog 2). */
@RunWith(RobolectricTestRunner.class)
public class FolderChooserTest {
    @Test
    public void chooserWalksTheFoldersCreatesOneAndSavesTheChoice() {
        File tales = TaleApp.tale("");
        // b is made before a, so the listing's order comes from sorting, not from creation order.
        new File(tales, "b").mkdirs();
        new File(tales, "a").mkdirs();
        SplashActivity app = TaleApp.start().get();
        app.showDialog(1);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = chooser.findViewById(R.id.diclist);
        assertEquals(Arrays.asList("..", "a", "b"), items(folders));

        tap(folders, 1);
        assertEquals(new File(tales, "a"), new File(path(chooser)));
        // A folder with no sub-folders lists only "..".
        assertEquals(Arrays.asList(".."), items(folders));
        tap(folders, 0);
        assertEquals(tales, new File(path(chooser)));

        chooser.findViewById(R.id.diccreatebutton).performClick();
        // The prompt is the newest dialog right after the create button is clicked.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("c");
        prompt.findViewById(R.id.createOKbutton).performClick();
        assertTrue(new File(tales, "c").isDirectory());
        // After the folder c is created, the chooser moves into it.
        assertEquals(new File(tales, "c"), new File(path(chooser)));

        // Step back up to the tales folder. c now exists, so creating the same name again must
        // fail with a toast.
        tap(folders, 0);
        chooser.findViewById(R.id.diccreatebutton).performClick();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("c");
        prompt.findViewById(R.id.createOKbutton).performClick();
        assertEquals("Не могу создать каталог: c",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());

        // The rows are now "..", a, b and c, so row 1 is a.
        tap(folders, 1);
        chooser.findViewById(R.id.dicokbutton).performClick();
        // OK stores the chosen folder as StoragePath and closes the chooser.
        assertEquals(new File(tales, "a"), new File(TaleApp.prefs().getString("StoragePath", "")));
        assertFalse(chooser.isShowing());
    }

    @Test
    public void upStopsAtTheRootAndCancelKeepsTheCurrentFolder() {
        SplashActivity app = TaleApp.start().get();
        app.showDialog(1);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = chooser.findViewById(R.id.diclist);
        // Thirty steps up is more than enough to reach the root, and further steps must leave the
        // path at "/".
        for (int i = 0; i < 30; i++) {
            tap(folders, 0);
        }
        assertEquals("/", path(chooser));

        chooser.findViewById(R.id.diccancelbutton).performClick();
        // Cancel leaves StoragePath at the starting tales folder, with a trailing slash, not at
        // the root reached by browsing.
        assertEquals(TaleApp.tale("").getPath() + "/", TaleApp.prefs().getString("StoragePath", ""));
    }

    private static String path(Dialog chooser) {
        return ((TextView) chooser.findViewById(R.id.pathtext)).getText().toString();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static void tap(ListView list, int position) {
        // Builds the row view and clicks it with its position as id, the route a tap takes to the
        // list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
