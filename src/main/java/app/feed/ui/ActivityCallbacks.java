package app.feed.ui;

/**
 * What MainActivity hands on to the screen it hosts: a host event (the toolbar tapped), and the
 * back key (true when the screen used it).
 */
public interface ActivityCallbacks {
    void onHostEvent();

    boolean onBackPressed();
}
