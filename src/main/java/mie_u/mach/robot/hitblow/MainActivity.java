/*
 * Runs a Hit and Blow puzzle: a random answer of five distinct digits from 0 to 9 is drawn, and
 * the player drags numbered panels from a stock into five frames. createViews builds the frames
 * and ten panels once, and recalcLayout, run on each window focus change, sizes and places them
 * from the window size; setPanelPos then puts each panel where the shared frame array says it
 * belongs. Touch events drag a panel, and on release dropPanel updates frame; once all five frames
 * are filled it scores hits and blows, plays a sound and may end the game. Game state survives
 * recreation through the saved-instance bundle, and the sound pool is released on pause and
 * rebuilt on resume.
 */
package mie_u.mach.robot.hitblow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends ActionBarActivity implements View.OnTouchListener {
    public static final int DEFAULT_WIDTH = 480;
    public static final int DEFAULT_HEIGHT = 800;
    public static final int TEXT_SIZE = 28;
    public static final int CORNER_RAD = 5;
    public static final int STROKE_WIDTH = 2;
    public static final int GAP_SIZE = 3;
    /**
     * Number of frames. It must not exceed MAX_PANEL, or the answer-drawing loop in initGame can
     * never finish.
     */
    public static final int MAX_FRAME = 5;
    /**
     * Number of panels, one for each digit 0 to MAX_PANEL-1. A panel's index in panelView is also
     * its digit.
     */
    public static final int MAX_PANEL = 10;
    /**
     * Marks an empty frame and a lookup that found no panel or frame. It is negative so it can
     * never match a panel index.
     */
    public static final int NO_PANEL = -1;

    private int[] textColors;
    private int[] backColors;
    private TextView textTrial;     // 試行回数
    private TextView textHit;       // ヒット数
    private TextView textBlow;      // ブロー数
    private TextView textComplete;  // クリア表示
    private RectF[] frameRect;      // 枠の位置・大きさ
    private FrameView[] frameView;  // 枠（ヒット）
    private TextView[] panelView;   // パネル（ブロー）
    private PointF panelSize = new PointF();    // パネルの大きさ
    private PointF[] stockPos;                  // ストックの位置
    private boolean isPortrait;         // true:縦向き，false:横向き
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so only the panel that started the touch is
     * moved or dropped.
     */
    private int touchPanel = NO_PANEL;  // タッチ開始時のパネル番号
    private int width = 0;      // ステータスバーを含まない表示領域
    private int height = 0;     // ステータスバーを含まない表示領域
    private float scale;        // Viewの大きさを決める基本スケール
    private boolean isComplete; // クリア有無
    private int trial;          // 試行回数
    private int hit;            // ヒット数
    private int blow;           // ブロー数
    /**
     * problem[i] is the digit that belongs in frame i. initGame makes the five digits distinct.
     */
    private int[] problem = new int[MAX_FRAME];     // 問題
    /**
     * frame[i] holds the panel index placed in frame i, or NO_PANEL. dropPanel keeps each index in
     * at most one entry.
     */
    private int[] frame = new int[MAX_FRAME];       // 場所とフレーム番号の対応
    private float touchX;       // タッチ開始位置
    private float touchY;

    /**
     * 効果音
     * リソースファイルは，res/raw/に格納する．
     */
    private SoundPool soundPool = null;     // 効果音プール
    /**
     * Indexed by the SOUND_ constants and filled with pool load IDs in initSound.
     */
    private int[] soundId = new int[3];     // 効果音リソースID
    private static final int SOUND_ERROR = 0;    // 間違いあり
    private static final int SOUND_COMPLETE = 1; // クリア
    private static final int SOUND_PLACE = 2;    // 配置

    private static final String TAG = "HitBlow";    // Logcatのためのタグ
    /**
     * Load IDs returned by SoundPool.load. They are kept so that initSound can rebuild the soundId
     * mapping while the pool still exists.
     */
    private int soundBuzzer, soundPinpon, soundPo;  // リソースID
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // 色情報
        textColors = getResources().getIntArray(R.array.textColors);
        backColors = getResources().getIntArray(R.array.backColors);

        // View生成
        createViews();

        // ゲーム内容初期化
        if (savedInstanceState == null) {
            // When a bundle exists, state comes from onRestoreInstanceState, which runs after
            // onCreate, so no new answer is drawn.
            initGame();
        }

        // 効果音初期化
        initSound(getApplicationContext());
    }

    // View生成
    private void createViews() {

        // ステータス
        textTrial = (TextView) findViewById(R.id.textTrial);
        textHit = (TextView) findViewById(R.id.textHit);
        textBlow = (TextView) findViewById(R.id.textBlow);
        textComplete = (TextView) findViewById(R.id.textComplete);


        // ゲーム領域
        RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.mainLayout);

        // 枠（ヒット）
        int colorFrame = getResources().getColor(R.color.frame);
        frameView = new FrameView[MAX_FRAME];
        frameRect = new RectF[MAX_FRAME];
        for (int i = 0; i < MAX_FRAME; i++) {
            frameView[i] = new FrameView(this);
            frameView[i].setStroke(STROKE_WIDTH, colorFrame);
            layoutMain.addView(frameView[i]);
            frameRect[i] = new RectF();
        }

        // パネル（ブロー）
        panelView = new TextView[MAX_PANEL];
        stockPos = new PointF[MAX_PANEL];
        for (int i = 0; i < MAX_PANEL; i++) {
            panelView[i] = new TextView(this);
            panelView[i].setText(String.valueOf(i));

            // 色を変える
            panelView[i].setTextColor(textColors[i%textColors.length]);
            // Colours repeat by modulo when the colour arrays hold fewer than ten entries. A
            // stroke of 0 gives panels no border.
            panelView[i].setBackgroundDrawable(makeSolidDrawable(backColors[i%backColors.length], 0, colorFrame, CORNER_RAD));

            layoutMain.addView(panelView[i]);
            // Every panel shares this activity as its listener, and onTouch tells them apart
            // through getPanelID.
            panelView[i].setOnTouchListener(this);
            stockPos[i] = new PointF();
        }
    }

    // 丸める
    float round(float d, float mod) {
        // Rounds to the nearest multiple of mod. For example, round(1.37, 0.05) gives
        // Math.round(27.4) * 0.05 = 27 * 0.05 = 1.35.
        return Math.round(d/mod) * mod;
    }

    // onCreateの後に呼び出され、ここでならViewのサイズが取得出来る
    // 画面サイズや向きが変わったときにも呼び出される
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        recalcLayout();
    }

    public void recalcLayout() {
        // ゲーム領域
        View viewMain  = findViewById(R.id.mainLayout);

        // 縦横のスケールをとる
        width = viewMain.getWidth();
        height = viewMain.getHeight();
        // The size is zero before the first layout pass. Returning here keeps scale and every
        // position from collapsing to zero.
        if (width * height == 0) {
            return;
        }

        // 基本スケールを決める
        isPortrait = (width < height);
        // The short side is measured against 480 and the long side against 800. A 720 px wide
        // portrait window gives 720 / 480 = 1.5, and a 1280 px wide landscape window gives 1.6.
        if (isPortrait) {
            // 縦向き
            scale = round(width /(float)DEFAULT_WIDTH, 0.05f);
        } else {
            // 横向き
            scale = round(width /(float)DEFAULT_HEIGHT, 0.05f);
        }

        // ステータスView（Text）
        // テキスト高さ取得
        textTrial.getTextSize();
        float textSize = TEXT_SIZE * scale;
        textTrial.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textHit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textBlow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textComplete.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // パネルViewの大きさを決める（縦横同じ）
        panelSize.x = panelSize.y = TEXT_SIZE * scale * 2;

        // パネルストックの配置
        final int ROW = 2;
        // The stock is 2 rows by 5 panels in portrait. In landscape the same numbers are used for
        // 2 columns of 5.
        final int COL = MAX_PANEL / ROW;
        float x_start,  y_start;   // setX,setYはViewの左上であることに注意
        // Portrait example with a 720 by 1000 window, 84 px panels and a 3 px gap: y_start = 1000
        // - 87 * 2 = 826 and x_start = (720 - 87 * 5) / 2 = 142.5.
        if (isPortrait) {
            // 縦向き　ストックを下に配置
            y_start = height - ((panelSize.y + GAP_SIZE) * (ROW));

            // 縦向きでストックを真ん中に配置したい
            x_start = (width - ((panelSize.x + GAP_SIZE) * COL))/2.0f;
        } else {
            // 横向き　ストックを右に配置
            x_start = width - ((panelSize.x + GAP_SIZE) * (ROW));
            // 横向き　ストックを真ん中に配置したい
            y_start = (height - ((panelSize.y + GAP_SIZE) * (COL)))/2.0f;
        }

        // パネル
        for (int i = 0; i < MAX_PANEL; i++) {
            panelView[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            panelView[i].setGravity(Gravity.CENTER);
            panelView[i].setWidth((int)panelSize.x);
            panelView[i].setHeight((int)panelSize.y);

            // パネルストックの位置
            if (isPortrait) {
                // In portrait i % COL picks the column and i / COL the row, so panel 7 sits in
                // column 2 of row 1. Landscape swaps the two roles.
                stockPos[i].x = x_start + (panelSize.x + GAP_SIZE) * (i % COL);
                stockPos[i].y = y_start + (panelSize.y + GAP_SIZE) * (i / COL);
            } else {
                stockPos[i].x = x_start + (panelSize.x + GAP_SIZE) * (i / COL);
                stockPos[i].y = y_start + (panelSize.y + GAP_SIZE) * (i % COL);
            }
        }

        // フレーム（ヒット）位置
        // 真ん中に配置
        float left = (width - (panelSize.x + GAP_SIZE) * MAX_FRAME - GAP_SIZE) / 2;
        // Frames are centred vertically. In portrait they are raised half a panel, away from the
        // stock at the bottom.
        float top = (height - panelSize.y) / 2;
        if (isPortrait) {
            // 縦向き時には少し上にする
            top -= panelSize.y / 2;
        }
        for (int i = 0; i < MAX_FRAME; i++) {
            // frameRect keeps the same box used both for hit-testing a drop and for snapping a
            // panel into place.
            frameRect[i].set(left, top, left + panelSize.x, top + panelSize.y);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)panelSize.x, (int)panelSize.y);
            // Frame views are placed with RelativeLayout margins, while panels are moved with setX
            // and setY.
            params.setMargins((int)left, (int)top, 0, 0);
            frameView[i].setLayoutParams(params);
            left += panelSize.x + GAP_SIZE;
        }

        // パネル位置を合わせる
        setPanelPos();
    }


    /**
     * 単色を塗った Drawable を作る。
     *
     * @param color      背景色
     * @param stroke     線の太さ (0 の場合は線なし)
     * @param colorStroke 線の色
     * @param cornerRad  角丸
     * @return 指定範囲の色の付いた Drawable
     */
    public static GradientDrawable makeSolidDrawable(int color, int stroke, int colorStroke, int cornerRad) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        // A stroke width of 0 or a corner radius of 0 leaves that property unset.
        if (stroke != 0) {
            gd.setStroke(stroke, colorStroke);
        }
        if (cornerRad != 0) {
            gd.setCornerRadius(cornerRad);
        }
        return gd;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {

            case R.id.action_new:
                // initGame clears every frame entry, so setPanelPos sends all panels back to the
                // stock.
                initGame();
                setPanelPos();
                break;

            case R.id.action_about:
                onAbout();
                break;
        }

        // The super result is returned even for the items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 効果音を解放
        soundPool.release();
        // Cleared so that onResume's initSound creates a new pool, and so that playSound skips
        // playing while none exists.
        soundPool = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 効果音初期化
        initSound(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ゲーム内容を保存
        super.onSaveInstanceState(outState);
        // The keys here must match those read in onRestoreInstanceState.
        outState.putBoolean("isComplete", isComplete);
        outState.putInt("trial", trial);
        outState.putInt("hit", hit);
        outState.putInt("blow", blow);
        outState.putIntArray("problem", problem);
        outState.putIntArray("frame", frame);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // ゲーム内容を復帰
        super.onRestoreInstanceState(savedInstanceState);
        isComplete = savedInstanceState.getBoolean("isComplete", isComplete);
        trial = savedInstanceState.getInt("trial", trial);
        hit = savedInstanceState.getInt("hit", hit);
        blow = savedInstanceState.getInt("blow", blow);
        // The saved arrays replace the current ones. Panel positions follow them on the next
        // recalcLayout through setPanelPos.
        problem = savedInstanceState.getIntArray("problem");
        frame = savedInstanceState.getIntArray("frame");
        // Only the text is refreshed here; panel placement waits for the window focus change.
        showStatus();
    }

    // ゲーム内容初期化
    private void initGame() {
        // 問題作成
        boolean[] used = new boolean[MAX_PANEL];
        // Digits are drawn by rejection: any digit already used is drawn again. For example, draws
        // of 3, 7, 3, 1, 9, 0 give the answer {3, 7, 1, 9, 0}.
        for (int i = 0; i < MAX_PANEL; i++) {
            used[i] = false;
        }
        for (int i = 0; i < MAX_FRAME; i++) {
            int n;
            do {
                n = (int)(Math.random() * MAX_PANEL);
            } while (used[n]);
            problem[i] = n;
            used[n] = true;
        }

        // フレームの中身なし
        for (int i = 0; i < MAX_FRAME; i++) {
            frame[i] = NO_PANEL;
        }
        // Counters reset with the answer. showStatus then hides the cleared message.
        blow = 0;
        hit = 0;
        trial = 0;
        isComplete = false;
        showStatus();
    }

    // ステータスを表示
    private void showStatus() {

        // ステータス表示
        textTrial.setText(getResources().getString(R.string.trial, trial));
        // Each status string resource is formatted with its count.
        textHit.setText(getResources().getString(R.string.hit, hit));
        textBlow.setText(getResources().getString(R.string.blow, blow));
        textComplete.setVisibility(isComplete ? View.VISIBLE : View.INVISIBLE);
    }

    // ゲーム設定読み取り
    private void onGameSetting() {

    }

    // Viewタッチ
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // クリア状態
        if (isComplete) {
            // After a clear, touches are refused, so panels stay fixed until a new game starts.
            return false;
        }

        // パネルID取得
        int id = getPanelID(v);
        if (id == NO_PANEL) {
            return false;
        }

        // タッチ位置取得
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = x;
                touchY = y;
                touchPanel = id;
                // Draws the dragged panel above the other panels and frames. The parent is then
                // invalidated to repaint.
                v.bringToFront();   // 最前面に表示
                ((View)v.getParent()).invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // ドロップ
                if (touchPanel == id) {
                    float newx = v.getX() + (x - touchX);
                    float newy = v.getY() + (y - touchY);
                    v.setX(newx);
                    v.setY(newy);
                    dropPanel(id);
                }
                touchPanel = NO_PANEL;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchPanel == id) {
                    float newx = v.getX() + (x - touchX);
                    float newy = v.getY() + (y - touchY);
                    v.setX(newx);
                    v.setY(newy);
                }
                break;
            default:
                break;
        }
        return true;
    }

    // パネルから番号(0，1，2...)を得る
    private int getPanelID(View v) {
        for (int i = 0; i < MAX_PANEL; i++) {
            if (v == panelView[i]) {
                return i;
            }
        }
        return NO_PANEL;
    }

    // パネルが含まれるフレームを調べる
    private int containFrame(int id) {
        // A panel belongs to the frame whose rectangle contains the panel's centre point.
        float x = panelView[id].getX() + panelSize.x / 2;
        float y = panelView[id].getY() + panelSize.y / 2;
        for (int i = 0; i < MAX_FRAME; i++) {
            if (frameRect[i].contains(x, y)) {
                return i;
            }
        }
        return NO_PANEL;
    }

    // パネルが存在するフレームを調べる
    private int existPanel(int id) {
        for (int i = 0; i < MAX_FRAME; i++) {
            if (frame[i] == id) {
                return i;
            }
        }
        return NO_PANEL;
    }

    // フレームに置かれたパネル数
    private int panelCount() {
        int n = 0;
        for (int i = 0; i < MAX_FRAME; i++) {
            if (frame[i] != NO_PANEL) {
                n++;
            }
        }
        return n;
    }

    // クリア判定
    private boolean checkComplete() {
        // ヒット数
        hit = 0;
        // A hit is a digit in its correct frame. A blow is a digit present in the answer but in a
        // different frame. With problem {1, 2, 3, 4, 5} and frame {2, 1, 3, 9, 0}, hit = 1 (the 3)
        // and blow = 2 (the 2 and the 1). Because both arrays hold distinct values, each placed
        // digit counts at most once. Both fields are updated as a side effect.
        for (int i = 0; i < MAX_FRAME; i++) {
            if (frame[i] == problem[i]) {
                ++hit;
            }
        }

        // ブロー数
        blow = 0;
        for (int i = 0; i < MAX_FRAME; i++) {
            for (int j = 0; j < MAX_FRAME; j++) {
                if (i != j && frame[i] == problem[j]) {
                    ++blow;
                }
            }
        }
        return (hit == MAX_FRAME);
    }


    // パネルをドロップ（配置）
    private void dropPanel(int id) {
        // パネルが枠にあれば削除
        int column = existPanel(id);
        if (column != NO_PANEL) {
            frame[column] = NO_PANEL;
        }

        // 「ドロップ」位置から枠を求める
        column = containFrame(id);

        // A drop outside every frame sends the panel back to its own stock slot.
        if (column == NO_PANEL) {
            // 定位置に戻す
            panelView[id].setX(stockPos[id].x);
            panelView[id].setY(stockPos[id].y);
        } else {
            int placedId = frame[column];
            // A panel already in the target frame is pushed back to the stock. Its frame entry is
            // then overwritten below.
            if (placedId != NO_PANEL && placedId != id) {
                // 既に値があれば，元に戻す
                panelView[placedId].setX(stockPos[placedId].x);
                panelView[placedId].setY(stockPos[placedId].y);
            }

            // 枠の位置に合わせる．
            panelView[id].setX(frameRect[column].left);
            panelView[id].setY(frameRect[column].top);
            frame[column] = id;


            // A trial is counted each time a drop leaves all five frames filled. Replacing one
            // panel while the row is full, which sends the old one to stock, counts another trial.
            if (panelCount() == MAX_FRAME) {
                // 枠が全て埋まった
                ++trial;
                boolean ok = checkComplete();
                if (!ok) {
                    showStatus();
                    playSound(SOUND_ERROR);
                } else {
                    // クリア
                    isComplete = true;
                    showStatus();
                    playSound(SOUND_COMPLETE);
                    new AlertDialog.Builder(this).setTitle(R.string.app_name)
                            .setMessage(getResources().getString(R.string.complete))
                            .show();
                }
            }
        }
    }

    // パネル配置
    public void setPanelPos() {
        // Position comes only from the frame array: a panel in a frame goes to that frame's
        // rectangle, and every other panel goes to its stock slot.
        for (int i = 0; i < MAX_PANEL; i++) {
            int column = existPanel(i);
            if (column == NO_PANEL) {
                panelView[i].setX(stockPos[i].x);
                panelView[i].setY(stockPos[i].y);
            } else {
                panelView[i].setX(frameRect[column].left);
                panelView[i].setY(frameRect[column].top);
            }
        }
    }

    // バージョン
    private void onAbout() {
        new AlertDialog.Builder(this).setTitle(R.string.action_about)
                .setMessage(R.string.about)
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 効果音を鳴らす
     *
     * @param soundNo 効果音番号
     */
    public void playSound(int soundNo) {
        // The pool is null between onPause and onResume, and playback is skipped then.
        if (soundPool != null) {
            soundPool.play(soundId[soundNo], 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }


    private void initSound(Context context) {
        // Only creates and loads a new pool when none exists. The pool allows one stream at a
        // time. Otherwise the saved load IDs are reused.
        if (soundPool == null) {
            // サウンドプールを作成
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

            // 効果音リソースセット(プールにロード→ロードIDのセットを取得)
            soundBuzzer = soundPool.load(context, R.raw.buzzer, 0);
            soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
            soundPo = soundPool.load(context, R.raw.po, 0);
        }

        // 効果音番号とロードIDの対応
        soundId[SOUND_ERROR] = soundBuzzer;
        soundId[SOUND_COMPLETE] = soundPinpon;
        soundId[SOUND_PLACE] = soundPo;
    }
}
