package castscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lionsgate.norvefen.R;

/**
 * Base of the full-screen cast controller: sets its layout and uses the layout's toolbar as the
 * action bar, so that the subclass's options menu (media route button) shows on it.
 */
public abstract class CastScreenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_expanded_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.cast_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
