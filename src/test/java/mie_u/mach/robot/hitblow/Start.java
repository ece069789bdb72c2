/*
 * Renders the started activity's whole window into an ARGB_8888 bitmap the size of the decor view
 * and writes it as a PNG at quality 100; native graphics mode gives the drawing real pixels.
 */
package mie_u.mach.robot.hitblow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// アプリの起動（テストではない）：mvn test -Dtest=Start
// Robolectric 上で MainActivity を電話と同じ手順で立ち上げ，表示した画面を target/screen.png に描く
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Idling after focus lets layout run first; before that the root's width and height may be
        // 0, and createBitmap rejects a zero size.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources; if the target directory does not exist,
        // opening the file throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
