/*
 * Empty view that marks a drop slot for a panel; setStroke replaces its background with a drawable
 * built by MainActivity.makeSolidDrawable from a transparent color, the given width and color, and
 * MainActivity.CORNER_RAD.
 */
package mie_u.mach.robot.hitblow;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

// 枠（ヒット）：パネルを置く場所．中は空で枠線だけを描く
public class FrameView extends View {

    public FrameView(Context context) {
        super(context);
    }

    // 枠線の太さと色
    public void setStroke(int width, int color) {
        setBackgroundDrawable(MainActivity.makeSolidDrawable(Color.TRANSPARENT, width, color, MainActivity.CORNER_RAD));
    }
}
