/*
 * Robolectric tests start MainActivity through setup, window focus and a main-looper idle, then
 * inspect the children of R.id.mainLayout and the state the activity saves. setUp records where
 * every panel sits at the start, and assertInStock later compares against those positions. Helpers
 * find a panel by its digit text and the frames by type, and move panels by sending down, move and
 * up touch events. placeRow fills the frames left to right, and the trial, hit and blow counts are
 * read back from the text views. Game state is read from the keys problem and frame in the saved
 * Bundle, and the sound pool by reflection on the field soundPool.
 */
package mie_u.mach.robot.hitblow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

// MainActivity を電話と同じ手順で動かし，ゲームの働きを一つずつ確かめる
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can pause, resume, recreate and save state on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Indexed by panel number, these hold each panel's position right after start-up, which the
     * tests treat as its stock place.
     */
    private float[] stockX = new float[MainActivity.MAX_PANEL];
    private float[] stockY = new float[MainActivity.MAX_PANEL];

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Positions are read only after focus(), so they come from the finished layout.
        focus();
        for (int i = 0; i < MainActivity.MAX_PANEL; i++) {
            stockX[i] = panel(i).getX();
            stockY[i] = panel(i).getY();
        }
    }

    // ウィンドウフォーカスを与え，レイアウトを済ませる
    private void focus() {
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is fetched again because, after controller.recreate(), the controller holds
        // a new instance, and keepsTheGameOverARecreation calls focus() for that reason.
        activity = controller.get();
    }

    // アクティビティ自身が保存するゲーム内容
    private Bundle saved() {
        Bundle bundle = new Bundle();
        // Each call runs the activity's own save path, so the bundle shows the game as it is at
        // that moment; tests call saved() again after every move.
        controller.saveInstanceState(bundle);
        return bundle;
    }

    private ViewGroup layout() {
        return activity.findViewById(R.id.mainLayout);
    }

    /**
     * Matches on the shown text, so panel(3) is the TextView reading "3"; it returns null when no
     * child matches, and a caller that then uses the result throws NullPointerException.
     */
    private TextView panel(int n) {
        for (int i = 0; i < layout().getChildCount(); i++) {
            View v = layout().getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(String.valueOf(n))) {
                return (TextView) v;
            }
        }
        return null;
    }

    /**
     * Kept in child order, and tests use the list index as the column, so column 0 is the first
     * FrameView in the layout.
     */
    private List<View> frames() {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < layout().getChildCount(); i++) {
            if (layout().getChildAt(i) instanceof FrameView) {
                list.add(layout().getChildAt(i));
            }
        }
        return list;
    }

    private boolean touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0; x and y are in the view's own
        // coordinates. The return value says whether the view consumed the event, which tests use
        // to see whether dragging is allowed.
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // パネルの左上が (x, y) に来るように指でドラッグする
    private void drag(View v, float x, float y) {
        // The finger goes down 5 pixels inside the panel, and the move is offset by the wanted
        // shift. For example, a panel at x=100 sent to x=300 gets a move at 5+300-100=205, so it
        // follows the finger 200 pixels right. The release repeats the down point in the panel's
        // own coordinates.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_MOVE, 5 + x - v.getX(), 5 + y - v.getY());
        touch(v, MotionEvent.ACTION_UP, 5, 5);
    }

    private void place(int n, int column) {
        View f = frames().get(column);
        // Aims 5 pixels inside the frame's corner rather than exactly on it, so the drop lands
        // within the frame; assertInFrame then expects the panel to sit on the frame's own
        // position.
        drag(panel(n), f.getX() + 5, f.getY() + 5);
    }

    private void placeRow(int... row) {
        // Puts row[i] into column i. Once every frame is filled the activity counts a trial, as
        // the tests that expect trial 1 after one row show.
        for (int i = 0; i < row.length; i++) {
            place(row[i], i);
        }
    }

    private void assertStatus(int trial, int hit, int blow) {
        // Compares with the formatted resource strings, so the checks hold whatever wording the
        // strings use.
        assertEquals(activity.getString(R.string.trial, trial), ((TextView) activity.findViewById(R.id.textTrial)).getText().toString());
        assertEquals(activity.getString(R.string.hit, hit), ((TextView) activity.findViewById(R.id.textHit)).getText().toString());
        assertEquals(activity.getString(R.string.blow, blow), ((TextView) activity.findViewById(R.id.textBlow)).getText().toString());
    }

    private int completeVisibility() {
        return activity.findViewById(R.id.textComplete).getVisibility();
    }

    private void assertInFrame(int n, int column) {
        // A tolerance of 1 pixel for frames, while stock positions are compared to within 0.01.
        assertEquals(frames().get(column).getX(), panel(n).getX(), 1);
        assertEquals(frames().get(column).getY(), panel(n).getY(), 1);
    }

    private void assertInStock(int n) {
        assertEquals(stockX[n], panel(n).getX(), 0.01f);
        assertEquals(stockY[n], panel(n).getY(), 0.01f);
    }

    private SoundPool soundPool() {
        // The field is private in MainActivity, so it is read by reflection; it is null while the
        // activity is paused.
        return ReflectionHelpers.getField(activity, "soundPool");
    }

    @Test
    public void startsAGame() {
        assertStatus(0, 0, 0);
        assertEquals(View.INVISIBLE, completeVisibility());
        assertEquals(MainActivity.MAX_FRAME, frames().size());
        int[] textColors = activity.getResources().getIntArray(R.array.textColors);
        int[] backColors = activity.getResources().getIntArray(R.array.backColors);
        for (int i = 0; i < MainActivity.MAX_PANEL; i++) {
            // Colors cycle by panel number modulo the array length; with an array of 4 colors,
            // panel 6 uses entry 2.
            assertEquals(textColors[i % textColors.length], panel(i).getCurrentTextColor());
            assertEquals(backColors[i % backColors.length], ((GradientDrawable) panel(i).getBackground()).getColor().getDefaultColor());
        }
        int[] problem = saved().getIntArray("problem");
        // Filtering to the range 0..MAX_PANEL-1 and then counting distinct values rejects
        // duplicates and out-of-range entries in one check, so the problem must hold MAX_FRAME
        // different valid panels.
        assertEquals(MainActivity.MAX_FRAME, Arrays.stream(problem).filter(n -> n >= 0 && n < MainActivity.MAX_PANEL).distinct().count());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_new));
        assertNotNull(menu.findItem(R.id.action_about));
    }

    @Test
    public void laysOutPortrait() {
        int width = layout().getWidth();
        int height = layout().getHeight();
        assertTrue(width < height);
        // 大きさは幅 / DEFAULT_WIDTH を 0.05 刻みに丸めたスケールから
        float scale = Math.round(width / (float) MainActivity.DEFAULT_WIDTH / 0.05f) * 0.05f;
        assertEquals((int) (MainActivity.TEXT_SIZE * scale * 2), panel(0).getWidth());
        assertEquals(panel(0).getWidth(), frames().get(0).getWidth());
        // ストックは下に 2 行 x 5 列
        assertEquals(stockY[0], stockY[4], 0.01f);
        assertTrue(stockX[0] < stockX[4]);
        assertEquals(stockX[0], stockX[5], 0.01f);
        // The second row starts under panel 0 and ends inside the layout, with less than one panel
        // height left below it.
        assertTrue(stockY[5] + panel(5).getHeight() <= height && stockY[5] + panel(5).getHeight() * 2 > height);
        // 枠は真ん中より上に横一列
        assertEquals(frames().get(0).getY(), frames().get(4).getY(), 0.01f);
        assertTrue(frames().get(0).getX() < frames().get(4).getX());
        // The frame's centre line must lie above the middle of the layout.
        assertTrue(frames().get(0).getY() + frames().get(0).getHeight() / 2f < height / 2f);
    }

    @Test
    @Config(qualifiers = "land")
    public void laysOutLandscape() {
        int width = layout().getWidth();
        int height = layout().getHeight();
        assertTrue(width > height);
        // ストックは右に 2 列
        assertEquals(stockX[0], stockX[4], 0.01f);
        assertTrue(stockY[0] < stockY[4]);
        assertEquals(stockY[0], stockY[5], 0.01f);
        // Panel 5 starts a second column to the right of panel 0 that still fits within the width.
        assertTrue(stockX[5] > stockX[0] && stockX[5] + panel(5).getWidth() <= width);
        // 枠は真ん中
        assertEquals(height / 2f, frames().get(0).getY() + frames().get(0).getHeight() / 2f, 1);
        // The last frame lies left of the stock, so the frames and the stock do not overlap.
        assertTrue(frames().get(4).getX() < stockX[0]);
    }

    @Test
    public void dragsAPanelIntoAFrame() {
        View p = panel(3);
        View f = frames().get(2);
        // The down event must be consumed for the move and up to reach the panel; after a clear
        // the same call returns false.
        assertTrue(touch(p, MotionEvent.ACTION_DOWN, 5, 5));
        // The panel follows the finger to 4 pixels inside the frame before release, and it snaps
        // onto the frame only on the up event.
        touch(p, MotionEvent.ACTION_MOVE, 5 + f.getX() + 4 - p.getX(), 5 + f.getY() + 4 - p.getY());
        assertEquals(f.getX() + 4, p.getX(), 0.01f);   // 指についてくる
        touch(p, MotionEvent.ACTION_UP, 5, 5);
        assertInFrame(3, 2);
        // The saved frame array is indexed by column and holds the number of the panel placed
        // there.
        assertEquals(3, saved().getIntArray("frame")[2]);
    }

    @Test
    public void dropRules() {
        // 枠の外に落とすとストックに戻る
        drag(panel(1), 0, 0);
        assertInStock(1);
        // 枠から枠へ移すと元の枠は空になる
        place(1, 0);
        place(1, 3);
        assertInFrame(1, 3);
        int[] frame = saved().getIntArray("frame");
        // NO_PANEL marks an empty frame.
        assertEquals(MainActivity.NO_PANEL, frame[0]);
        assertEquals(1, frame[3]);
        // 他のパネルがある枠に落とすと，そのパネルはストックに戻る
        place(2, 3);
        assertInFrame(2, 3);
        assertInStock(1);
        assertEquals(2, saved().getIntArray("frame")[3]);
    }

    @Test
    public void playsATrialWithAMixedRow() {
        int[] s = saved().getIntArray("problem");
        int[] others = new int[2];
        // Collects the two smallest numbers missing from the problem: n counts up from 0 and k
        // advances only on a miss, so a problem of {0,2,4,6,8} gives {1,3}. At least two numbers
        // must be missing, or the loop never ends.
        for (int n = 0, k = 0; k < 2; n++) {
            // A copy is needed because the lambda may only capture an effectively final variable.
            final int d = n;
            if (Arrays.stream(s).noneMatch(x -> x == d)) {
                others[k++] = n;
            }
        }
        // ヒット 1（s[0]），ブロー 2（s[1] と s[2] を入れ替え），外れ 2
        placeRow(s[0], s[2], s[1], others[0], others[1]);
        assertStatus(1, 1, 2);
        assertEquals(View.INVISIBLE, completeVisibility());
        // A trial that is not a clear plays the buzzer and not the pinpon sound.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.buzzer));
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.pinpon));
    }

    @Test
    public void clearsTheGameAndIgnoresTouches() {
        int[] s = saved().getIntArray("problem");
        // Placing the problem itself in order gives 5 hits, which clears the game.
        placeRow(s);
        assertStatus(1, 5, 0);
        assertEquals(View.VISIBLE, completeVisibility());
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.pinpon));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.complete), shadowOf(dialog).getMessage().toString());
        // クリア後はパネルが動かない
        assertFalse(touch(panel(s[0]), MotionEvent.ACTION_DOWN, 5, 5));
        touch(panel(s[0]), MotionEvent.ACTION_MOVE, 50, 50);
        assertInFrame(s[0], 0);
    }

    @Test
    public void newGameAfterAClear() {
        int[] s = saved().getIntArray("problem").clone();
        placeRow(s);
        shadowOf(activity).clickMenuItem(R.id.action_new);
        assertStatus(0, 0, 0);
        assertEquals(View.INVISIBLE, completeVisibility());
        // A new problem must be drawn, every frame emptied to NO_PANEL and every panel sent back
        // to its stock place.
        assertFalse(Arrays.equals(s, saved().getIntArray("problem")));
        assertTrue(Arrays.stream(saved().getIntArray("frame")).allMatch(n -> n == MainActivity.NO_PANEL));
        for (int i = 0; i < MainActivity.MAX_PANEL; i++) {
            assertInStock(i);
        }
        place(s[0], 0);     // また動かせる
        assertInFrame(s[0], 0);
    }

    @Test
    public void showsAbout() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.action_about), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getMessage().toString());
        // The OK button is the dialog's negative button; the looper is idled after the click so
        // the dismissal runs before isShowing is checked.
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void keepsTheGameOverARecreation() {
        int[] s = saved().getIntArray("problem");
        placeRow(s);
        // The recreated activity must rebuild the cleared game from saved state, so the status,
        // the completion text and each panel's column all survive.
        controller.recreate();
        focus();
        assertStatus(1, 5, 0);
        assertEquals(View.VISIBLE, completeVisibility());
        assertTrue(Arrays.equals(s, saved().getIntArray("problem")));
        // Column i holds s[i], so the frame array equals the problem.
        assertTrue(Arrays.equals(s, saved().getIntArray("frame")));
        for (int i = 0; i < MainActivity.MAX_FRAME; i++) {
            assertInFrame(s[i], i);
        }
    }

    @Test
    public void soundsFollowPauseAndResume() {
        SoundPool first = soundPool();
        assertNotNull(first);
        controller.pause();
        // Pausing drops the pool and resuming builds a different one.
        assertNull(soundPool());
        controller.resume();
        assertNotSame(first, soundPool());
        int[] s = saved().getIntArray("problem");
        // Swapping s[0] and s[1] gives 3 hits and 2 blows, so the buzzer must now play through the
        // new pool.
        placeRow(s[1], s[0], s[2], s[3], s[4]);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.buzzer));
    }
}
