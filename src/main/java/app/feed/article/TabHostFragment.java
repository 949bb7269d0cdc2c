package app.feed.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The content of a tab: hosts an ArticleListFragment (made with this fragment's arguments) that
 * keeps the activity's tab strip visible and leaves the tabs and the title to the host.
 */
public class TabHostFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        args.putBoolean("HideTabStrip", false);
        return ContainerFragment.hostList(this, args, savedInstanceState);
    }
}
