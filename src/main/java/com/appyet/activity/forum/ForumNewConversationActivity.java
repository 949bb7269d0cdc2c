/*
 * Lets the user start a forum conversation for the module passed as ARG_MODULE_ID. The submit
 * button reads the title, the comma-separated recipients and the message from the form, then hands
 * them to a SendTask, which sends them through the app's forumManager. On success the activity
 * sets RESULT_SENT and closes; on failure it stays open and shows the server's message in the
 * error view. onCreate must run before any task starts, because the task reads appContext and
 * moduleId from the activity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.me.contro.te.video.R;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.data.forum.ForumConversation;
import app.net.api.ApiResult;

/**
 * Starts a conversation on the forum of ARG_MODULE_ID; once the server took it, returns result 1.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    /**
     * Result code the caller gets once the server accepted the conversation; at 1 it differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_SENT = 1;

    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_new_conversation);
        findViewById(R.id.submit).setOnClickListener(v -> {
            List<String> recipients = new ArrayList<>();
            // Entries are trimmed and blanks dropped: "ann, ,bob " gives [ann, bob], and an empty
            // field gives an empty list.
            for (String name : text(R.id.recipients).split(","))
                if (!name.trim().isEmpty())
                    recipients.add(name.trim());
            // The form is read here, when the button is tapped, so the task carries plain strings
            // and its background step touches no views; each tap starts a new task.
            new SendTask(text(R.id.title), recipients, text(R.id.message)).execute();
        });
    }

    private String text(int id) {
        // Assumes the id names an EditText in the layout, otherwise the cast throws.
        return ((EditText) findViewById(id)).getText().toString();
    }

    public class SendTask extends BackgroundTask<Void, Void, ApiResult<ForumConversation>> {
        public final String title;
        public final List<String> recipients;
        public final String body;

        public SendTask(String title, List<String> recipients, String body) {
            this.title = title;
            this.recipients = recipients;
            this.body = body;
        }

        @Override
        public ApiResult<ForumConversation> doInBackground(Void... params) {
            // Sends to the activity's moduleId with the values captured when the task was built.
            return appContext.forumManager.sendConversation(moduleId, title, recipients, body);
        }

        @Override
        public void onPostExecute(ApiResult<ForumConversation> result) {
            // Success closes the screen with RESULT_SENT; otherwise the message from the result is
            // shown and the form keeps its input for another try.
            if (result.success) {
                setResult(RESULT_SENT);
                finish();
            } else {
                ((TextView) findViewById(R.id.error)).setText(result.message);
            }
        }
    }
}
