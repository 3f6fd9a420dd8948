package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the full-screen player activities (AVideoPlayer, QuickPlayActivity), which run without
 * the bottom navigation and cast button of BaseStarzActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
