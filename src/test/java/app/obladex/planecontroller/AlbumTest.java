/*
 * Robolectric tests that drive the album screens through their views: the chooser, the photo and
 * video grids built from the app's media folders, the photo preview and the step into replay.
 * Before each test, TestMedia empties the media folders and FileUtil recreates them; the test then
 * writes its own sample files with TestMedia. Helpers read the next activity started, build that
 * activity from the intent and tap grid cells, so a flow is followed one screen at a time.
 */
package app.obladex.planecontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.obladex.planecontroller.activity.ControlActivity;
import app.obladex.planecontroller.activity.MediaActivity;
import app.obladex.planecontroller.activity.MediaListActivity;
import app.obladex.planecontroller.activity.PreviewActivity;
import app.obladex.planecontroller.activity.ReplayActivity;
import app.obladex.planecontroller.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The album, media list, photo preview, and the way into replay. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * Runs before each test, so no file from an earlier test shows up in a list or count.
     */
    @Before
    public void setUp() {
        TestMedia.removeFolders();
        FileUtil.checkAndCreateFolder();
    }

    /**
     * Robolectric records started intents instead of launching them. This takes the next one,
     * fails unless it targets the expected class, and returns it so its extras can be checked or
     * it can be opened.
     */
    private static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and accept
     * clicks.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fires the grid's item click for that cell as a tap would, passing the position as the id as
     * well.
     */
    private static void tapCell(MediaListActivity list, int position) {
        GridView grid = list.findViewById(R.id.list_holder);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void albumButtonOpensTheChooserOfPhotosAndVideos() {
        // The album is built from the intent that the control screen started. The control screen
        // is then paused, stopped and destroyed before the rest of the test runs.
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
        control.get().findViewById(R.id.album).performClick();
        MediaActivity album = open(MediaActivity.class, started(control.get(), MediaActivity.class));
        control.pause().stop().destroy();

        album.findViewById(R.id.photo).performClick();
        // The extra is read with -1 as the default, so a missing extra fails instead of passing
        // for the photo value 0.
        assertEquals(0, started(album, MediaListActivity.class).getIntExtra("type", -1));
        album.findViewById(R.id.video).performClick();
        assertEquals(1, started(album, MediaListActivity.class).getIntExtra("type", -1));
        album.findViewById(R.id.back).performClick();
        assertTrue(album.isFinishing());
    }

    @Test
    public void filesInFolderAreTheAppsOwnNewestFirst() throws Exception {
        // Only the two PIC_ names count as photos, with both .jpg and .jpeg accepted; the text
        // file and the REC_ .avi are left out. The name one second later comes first.
        File older = TestMedia.photo("PIC_2026-01-01_10-00-00.jpg", Color.RED);
        File newer = TestMedia.photo("PIC_2026-01-01_10-00-01.jpeg", Color.RED);
        TestMedia.photo("notes.txt", Color.RED);
        TestMedia.photo("REC_2026-01-01_10-00-02.avi", Color.RED);
        assertArrayEquals(new String[] {newer.getPath(), older.getPath()}, FileUtil.getFilesInFolder(0));
        // The video listing stays empty, although a REC_ .avi name was created among the photos.
        assertEquals(0, FileUtil.getFilesInFolder(1).length);
    }

    @Test
    public void photoListSelectsAndDeletesInEditMode() throws Exception {
        File older = TestMedia.photo("PIC_2026-01-01_10-00-00.jpg", Color.RED);
        File newer = TestMedia.photo("PIC_2026-01-01_10-00-01.jpg", Color.GREEN);
        MediaListActivity list = open(MediaListActivity.class, new Intent().putExtra("type", 0));
        // Two cells and a hidden empty label show that both photos were listed.
        assertEquals(2, ((GridView) list.findViewById(R.id.list_holder)).getChildCount());
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());

        // Edit mode shows a selected/total counter that starts at none of two.
        list.findViewById(R.id.edit).performClick();
        assertEquals("0/2", text(list, R.id.selected));
        tapCell(list, 0);
        assertEquals("1/2", text(list, R.id.selected));
        // Select all toggles: the first press selects both and the second clears both, so it does
        // not just add to the current selection.
        list.findViewById(R.id.select_all).performClick();
        assertEquals("2/2", text(list, R.id.selected));
        list.findViewById(R.id.select_all).performClick();
        assertEquals("0/2", text(list, R.id.selected));

        // The list is newest first, so cell 0 is the newer photo, and only that file should go.
        tapCell(list, 0);
        list.findViewById(R.id.delete).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除选中的文件吗？", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels. Idling the main looper runs any queued work, after which
        // both files must still exist.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(older.exists() && newer.exists());
        list.findViewById(R.id.delete).performClick();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation, only the selected newer file is gone, and the edit bar is hidden
        // as edit mode ends.
        assertTrue(older.exists());
        assertFalse(newer.exists());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.edit_bar).getVisibility());
    }

    @Test
    public void tappedPhotoOpensFullSizeWithItsPathAndATapTogglesTheBar() throws Exception {
        // The later width check tells the full image apart from a scaled grid thumbnail, expecting
        // 64 pixels.
        File photo = TestMedia.photo("PIC_2026-01-01_10-00-00.jpg", Color.BLUE);
        MediaListActivity list = open(MediaListActivity.class, new Intent().putExtra("type", 0));
        tapCell(list, 0);
        PreviewActivity preview = open(PreviewActivity.class, started(list, PreviewActivity.class));
        assertEquals(photo.getPath(), text(preview, R.id.filename));
        ImageView image = preview.findViewById(R.id.preview);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // One tap on the image makes the navigation bar INVISIBLE, and a second tap shows it
        // again.
        View bar = preview.findViewById(R.id.navigation_bar);
        image.performClick();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void videoListShowsThumbnailsAndDurationsAndOpensReplay() throws Exception {
        // Opened before any video exists, the list shows its empty label.
        MediaListActivity empty = open(MediaListActivity.class, new Intent().putExtra("type", 1));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());

        // The frame arrays give 10 and 25 frames. The 25 frames of 100 ms make 2500 ms, which the
        // check below expects as 00:00:02, so the shown length drops the part of a second.
        TestMedia.avi("REC_2026-01-01_10-00-00.avi", new int[10]);
        File newer = TestMedia.avi("REC_2026-01-01_10-00-01.avi", new int[25]);
        new File(FileUtil.VIDEO_PATH, "REC_2026-01-01_09-00-00.avi").createNewFile(); // unreadable
        MediaListActivity list = open(MediaListActivity.class, new Intent().putExtra("type", 1));
        GridView grid = list.findViewById(R.id.list_holder);
        // Three cells: the two real videos, newest first, then the empty file with the oldest
        // name, which still gets a cell.
        assertEquals(3, grid.getChildCount());
        String[] durations = {"00:00:02", "00:00:01"}; // 25 and 10 frames of 100 ms
        for (int i = 0; i != 2; ++i) {
            View cell = grid.getChildAt(i);
            assertEquals(View.VISIBLE, cell.findViewById(R.id.video_entry).getVisibility());
            assertEquals(durations[i], ((TextView) cell.findViewById(R.id.video_length)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap());
        }
        // Cell 0 is the newer 25-frame video, and replay receives its path in the path extra.
        tapCell(list, 0);
        assertEquals(newer.getPath(), started(list, ReplayActivity.class).getStringExtra("path"));
    }
}
