/*
 * Shows a module's forum boards. onCreateView reads ModuleId from the arguments and starts
 * LoadBoardsTask. Off the main thread, the task loads the forum description first when the session
 * has none, then fetches the boards. Back on the main thread, the result either fills the list or
 * shows the empty view, with the server's message when one came.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.me.contro.te.video.R;

import java.util.List;

import app.common.BackgroundTask;
import app.data.forum.ForumBoard;
import app.net.api.ApiResult;

/**
 * The forum's boards, as the server lists them, with their thread and post counts.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        View v = inflater.inflate(R.layout.forum_browse, container, false);
        listView = v.findViewById(R.id.list);
        emptyView = v.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        new LoadBoardsTask().execute();
        return v;
    }

    public class LoadBoardsTask extends BackgroundTask<Void, Void, ApiResult<List<ForumBoard>>> {
        @Override
        public ApiResult<List<ForumBoard>> doInBackground(Void... params) {
            // The forum is loaded once per session, and later opens reuse it.
            if (appContext.forumManager.getSession(moduleId).forum == null)
                appContext.forumManager.loadForum(moduleId);
            return appContext.forumManager.getBoards(moduleId);
        }

        @Override
        public void onPostExecute(ApiResult<List<ForumBoard>> result) {
            // The fragment may have been detached, or its view destroyed, while the task ran, so
            // the views must not be touched then.
            if (!isAdded() || getView() == null)
                return;
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            // A failed call, missing data and an empty list all end in the empty view; its layout
            // text is replaced only by a non-empty server message.
            if (!result.success || result.data == null || result.data.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                if (result.message != null && !result.message.isEmpty())
                    emptyView.setText(result.message);
                return;
            }
            listView.setAdapter(new ArrayAdapter<ForumBoard>(getActivity(), R.layout.forum_board_item, R.id.board_name, result.data) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The adapter was built with board_name as its text view, so super.getView
                    // first writes the board's toString there, and the next line overwrites it
                    // with the name.
                    View row = super.getView(position, convertView, parent);
                    ForumBoard board = getItem(position);
                    ((TextView) row.findViewById(R.id.board_name)).setText(board.name);
                    ((TextView) row.findViewById(R.id.board_info)).setText(getString(R.string.board_info,
                            board.description, board.threadCount, board.postCount));
                    return row;
                }
            });
        }
    }
}
