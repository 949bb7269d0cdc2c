package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A plain forum screen that shows what it was opened with (its extras). The forum screens outside
 * the account, statistics and conversation jobs are these.
 */
public class ForumPlainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(getClass().getSimpleName());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet())
                text.append('\n').append(key).append(": ").append(extras.get(key));
        }
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(text);
        setContentView(view);
    }
}
