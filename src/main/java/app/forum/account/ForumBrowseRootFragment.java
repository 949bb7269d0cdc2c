/*
 * Hosts a single child ForumBrowseFragment inside its own frame and passes it the module id it
 * received. onCreateView reads that id from the arguments. onActivityCreated then posts work to
 * the main thread that adds the child only if none with the same tag exists. onResume makes its
 * menu visible and installs a ForumActivityCallback on the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.me.contro.te.video.R;

import app.callback.ForumActivityCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    public ApplicationContext appContext;
    /**
     * Set in onCreateView from the "ModuleId" argument and read later by the posted runnable, so
     * it must be assigned before that runnable runs.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final Handler handler = new Handler();
            // A zero delay still defers the block until the current lifecycle callback has
            // returned. The fragment may be removed in between, which is why the block first
            // checks isAdded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* If the fragment is no longer added, do nothing */
                    if (!isAdded())
                        return;

                    // After recreation the child fragment manager restores the earlier child under
                    // this tag, so the lookup keeps a second copy from replacing it.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        ForumBrowseFragment f = new ForumBrowseFragment();
                        Bundle extras = new Bundle();
                        extras.putLong("ModuleId", moduleId);
                        f.setArguments(extras);

                        // retain this fragment
                        f.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }

            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // A missing "ModuleId" key yields 0 from getLong. Absent arguments make getArguments
        // return null and this line throw.
        moduleId = extras.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            // The cast assumes the host is a MainActivity; any exception from it or the callback
            // setup is caught and logged.
            MainActivity ac = (MainActivity) this.getActivity();
            ForumActivityCallback callback = new ForumActivityCallback(ac, this);
            ac.setActivityCallback(callback);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


}
