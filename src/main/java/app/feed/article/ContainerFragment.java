package app.feed.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.me.contro.te.video.R;

/**
 * Hosts one ArticleListFragment, made with this fragment's arguments, as its child. Lists shown
 * inside it keep the app-bar search field hidden.
 */
public class ContainerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return hostList(this, getArguments(), savedInstanceState);
    }

    /** A frame for the host's view, with a child ArticleListFragment added on first creation. */
    static View hostList(Fragment host, Bundle args, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(host.requireContext());
        frame.setId(R.id.child_fragment_frame);
        if (savedInstanceState == null) {
            Fragment child = new ArticleListFragment();
            child.setArguments(args);
            host.getChildFragmentManager().beginTransaction().add(R.id.child_fragment_frame, child).commit();
        }
        return frame;
    }
}
