package ai.garvevel.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** What an app using the SDK does. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Fetching route");
        text.setTextSize(32);
        setContentView(text);
    }
}
