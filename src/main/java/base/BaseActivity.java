package base;

import android.app.Activity;

/** The activity base of the app's screens. */
public class BaseActivity extends Activity {
}
