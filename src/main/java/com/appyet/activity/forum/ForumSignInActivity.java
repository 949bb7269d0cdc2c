/*
 * Signs the user in to the forum of the module given as ARG_MODULE_ID. The submit button builds a
 * SignInTask from the trimmed user name and the password as typed. In the background the task gets
 * the module's session, loads the forum and signs in. Only on success does it store the
 * credentials under that session's module, reload the account and save the sessions. The outcome
 * either returns RESULT_OK and closes the screen, or shows the server's message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.me.contro.te.video.R;

import app.common.BackgroundTask;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;

/**
 * Signs in to the forum of ARG_MODULE_ID; on success stores the credentials that the account load
 * reads and returns RESULT_OK, else shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the extra is absent.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        // The user name is trimmed, but the password is kept exactly as typed, since spaces may
        // belong to it.
        findViewById(R.id.submit).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.user_name)).getText().toString().trim(),
                ((EditText) findViewById(R.id.password)).getText().toString()).execute());
    }

    public class SignInTask extends BackgroundTask<Void, Void, ApiResult<ForumSession.Account>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ApiResult<ForumSession.Account> doInBackground(Void... params) {
            // The session is taken first; Preferences keys the credentials by its moduleId.
            ForumSession session = appContext.forumManager.getSession(moduleId);
            appContext.forumManager.loadForum(moduleId);
            // Called after loadForum, and given no module id of its own.
            ApiResult<ForumSession.Account> result = appContext.forumManager.signIn(userName, password);
            if (result.success) {
                // Credentials are written only once the server accepted them, and before
                // loadAccount, which reads them.
                appContext.preferences.setUserName(session, userName);
                appContext.preferences.setPassword(session, password);
                appContext.forumManager.loadAccount(moduleId);
                appContext.forumManager.saveSessions();
            }
            return result;
        }

        @Override
        public void onPostExecute(ApiResult<ForumSession.Account> result) {
            // RESULT_OK tells the caller the account is signed in; on failure the screen stays
            // open with the server's message.
            if (result.success) {
                setResult(RESULT_OK);
                finish();
            } else {
                ((TextView) findViewById(R.id.error)).setText(result.message);
            }
        }
    }
}
