package app.common;

import android.os.AsyncTask;

/**
 * The screens' background work: runs doInBackground off the main thread and posts the result back.
 * Its state is AsyncTask's Status (PENDING, RUNNING, FINISHED).
 */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
