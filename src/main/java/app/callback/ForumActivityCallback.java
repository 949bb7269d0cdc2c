package app.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import app.feed.ui.ActivityCallbacks;

/**
 * MainActivity's callback while a forum screen is shown: a host event brings the app bar back, and
 * the back key goes to the activity.
 */
public class ForumActivityCallback implements ActivityCallbacks {
    public final MainActivity activity;
    public final Fragment fragment;

    public ForumActivityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onHostEvent() {
        activity.handleHostEvent();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
