// スタブ：appcompat-v7 の ActionBarActivity の代わり．
// appcompat-v7 は届くレジストリにないため，MainActivity が呼ぶメンバーを全て持つ android.app.Activity をそのまま使う．
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty body, so it lacks appcompat's getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
