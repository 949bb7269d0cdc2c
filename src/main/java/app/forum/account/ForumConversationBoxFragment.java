/*
 * Shows a forum module's conversations as a list that loads page by page, and reports the tapped
 * conversation to the host activity. onActivityCreated builds the list with a spacer header and a
 * loading footer, then starts a LoadConversationsTask, or reattaches the adapter of a task that
 * has already finished. Each task fetches page + 1 in the background, appends the results to the
 * shared adapter, advances page and clears hasMore when a short page arrives. Scrolling to the end
 * starts the next task only after the previous one has finished. Refresh and a sent new
 * conversation reset page and hasMore and reload from the first page.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.me.contro.te.video.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import android.os.AsyncTask.Status;
import app.common.MenuIconTinter;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.forum.data.model.ForumSession;
import app.net.api.ApiResult;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;

    public View footerView;

    public ForumSession forumSession;

    public TextView emptyView;
    public ListView listView;

    /**
     * Index of the last page loaded successfully. The value -1 means none, so the next task
     * requests page 0.
     */
    public int page = -1;
    /**
     * A page with fewer than this many conversations ends paging: with 20, a reply of 7 items
     * clears hasMore.
     */
    public int pageSize = 20;
    /**
     * Becomes false once a page returns fewer than pageSize items. After that the footer is
     * removed and scrolling no longer starts loads, until a reload resets it with page and adds
     * the footer again.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    public long moduleId;

    /**
     * Created on the first successful load and appended to afterwards. It is kept in the field so
     * that a recreated list can be given the same adapter without fetching again.
     */
    public ConversationAdapter adapter;
    /**
     * Null until the first load starts. Its status gates new loads: scrolling starts one only when
     * the last task has FINISHED, and refresh only when the field is null or FINISHED.
     */
    public LoadConversationsTask loadTask;

    /**
     * Assigned in onAttach from the host activity and called by selectItem.
     */
    public ConversationSelectedListener listener;

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 when the attribute
     * gives no dimension.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int res = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return res;
    }

    /**
     * Fades the progress bar out and relies on HideProgressListener to set it to GONE at the end,
     * because the fade alone leaves it visible. It does nothing when the fragment has no view.
     */
    public final void animateProgressOut() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                final Animation animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * List positions count the spacer header as 0, so the adapter index is position - 1: a tap on
     * position 1 selects the first conversation. The selection is stored on appContext before the
     * listener runs, so the listener can read it.
     */
    public final void selectItem(int position) {
        ForumConversation conversation = adapter.getItem(position - 1);
        // Set conversation for selection
        appContext.conversationSelection.conversation = conversation;

        // Notify the parent activity of selected item
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void setProgressVisible() {
        try {
            // With no view yet, getView returns null and the exception this causes is caught and
            // logged.
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = this.getView();

        try {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            Bundle extras = getArguments();
            // The key here is "ARG_MODULE_ID". A missing key gives module 0.
            moduleId = extras.getLong("ARG_MODULE_ID");
            // The session is used later to decide whether the new-conversation menu item first has
            // to send the user to sign in.
            forumSession = appContext.forumManager.getSession(moduleId);

            emptyView = v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Fix to Add Header Space because of Transparent Action Bar
            View headerSpace = new View(getActivity());
            // The spacer is the action bar height plus DimensionUtils.dpToPx(appContext, 2). With
            // a 168 px bar and a result of 6 px, the spacer is 174 px tall, so the first row
            // starts below the transparent bar.
            headerSpace.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2)));
            headerSpace.setMinimumHeight(getActionBarHeight());
            // A clickable header consumes its own taps, and a header that is not selectable gets no
            // item click from a key either, so onItemClick does not fire for position 0. That
            // position would map to adapter index -1.
            headerSpace.setClickable(true);
            listView.addHeaderView(headerSpace, null, false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisible,
                                     int visibleCount, int totalCount) {
                    // totalCount includes the header and the footer. With a header, 20
                    // conversations and a footer (22 rows), showing rows 12 to 21 gives 12 + 10 ==
                    // 22 and asks for more. Because the footer is present only while hasMore
                    // holds, reaching it is what triggers the load.
                    boolean loadMore = hasMore
                            && visibleCount > 0 && totalCount > 0 /* in case of the list is empty*/
                            && firstVisible + visibleCount == totalCount;

                    if (loadMore) {
                        if (!loading) {
                            // onScroll fires many times while the list moves. The FINISHED check
                            // keeps a second task from starting while one is running. A null task
                            // starts nothing here, because the first load is started below.
                            if (loadTask != null
                                    && loadTask.getStatus() == Status.FINISHED) {// load the next page once the previous load has finished
                                loadTask = new LoadConversationsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });

            // The footer is added only while more pages may exist. Once the last page is seen, a
            // recreated view gets no footer. Like the header it is not selectable, so no click on
            // it reaches selectItem.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task already exists when the view is rebuilt for a fragment instance that kept its
            // fields. A finished task's adapter is reattached without refetching. A task still
            // running sets up the new list itself in onPostExecute, since it reads the listView
            // field at that time.
            if (loadTask != null) {
                if (loadTask.getStatus() == Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // This branch runs only with a null adapter, meaning the earlier load
                        // failed, so the list stays empty and the empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first load for this instance: page is still -1, so page 0 is requested.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 8 is the request code used when starting ForumNewConversationActivity. RESULT_SENT
            // triggers a full reload.
            case 8:
                if (resultCode == ForumNewConversationActivity.RESULT_SENT) {
                    // clear listView and refresh
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Resetting page to -1 makes the next task request page 0, and hasMore = true
                    // lets scrolling start loads again.
                    page = -1;
                    hasMore = true;
                    // The footer is added again only if it was removed after the last page, so a
                    // reload does not stack two footers.
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    // Refresh
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = (ConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host, so a host that lacks
            // ConversationSelectedListener fails at attach time rather than on the first tap.
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
            // Both icons are tinted white when the action bar background calls for a white
            // foreground, and grey600 otherwise, so they contrast with the bar.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh while a load is still running is ignored, so two tasks never append to
                // the same adapter at once.
                if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
                    // clear listView and refresh
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    // Refresh
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // A signed-out user is sent to sign in without a result. A signed-in user opens
                // the composer through the activity with request code 8, the code that
                // onActivityResult checks.
                if (!forumSession.isSignedIn()) {
                    // Redirect to sign in screen
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
        }
        // The superclass result is returned even after handling an item here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh stays enabled in every state; onOptionsItemSelected itself decides whether a
        // refresh runs.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Implemented by the host activity. It receives the module id and the id of the tapped
     * conversation.
     */
    public interface ConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Conversation adapter showing author, avatar, time and title of each
     * conversation
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public List<ForumConversation> conversations;

        public LayoutInflater inflater;

        public int layoutResId;

        public ApplicationContext appContext;

        /**
         * ArrayAdapter keeps the given list as its storage, so conversations is the same list that
         * addAll and clear change. That is why getView can read newly appended rows from it. Rows
         * are inflated from layoutId; textViewResourceId only reaches the superclass.
         */
        public ConversationAdapter(Context context, int textViewResourceId,
                                   List<ForumConversation> objects, int layoutId) {
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            conversations = objects;
            layoutResId = layoutId;
            inflater = ((LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            try {
                ConversationViewHolder holder;

                // A recycled row reuses the holder stored in its tag, so its views are not looked
                // up again.
                if (row == null) {
                    row = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = row.findViewById(R.id.conversationauthor);
                    holder.timeView = row.findViewById(R.id.conversationtime);
                    holder.titleView = row.findViewById(R.id.conversationtitle);
                    holder.contentView = row.findViewById(R.id.shortcontent);
                    holder.avatarView = row.findViewById(R.id.usericon);
                    row.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) row.getTag();
                }

                ForumConversation conversation = conversations.get(position);

                // Author
                String authorName = null;
                String avatarUrl = null;

                // See if we have author in extras
                if (conversation.extras != null) {
                    // Author details are looked up in extras under the author's name. The entry
                    // may carry "icon_url" and "username", and the username is stored as bytes
                    // that are decoded with the platform default charset.
                    if (conversation.extras.containsKey(conversation.authorName)) {
                        HashMap<String, Object> authorInfo = (HashMap<String, Object>) conversation.extras
                                .get(conversation.authorName);

                        if (authorInfo.containsKey("icon_url")) {
                            avatarUrl = (String) authorInfo.get("icon_url");
                        }
                        if (authorInfo.containsKey("username")) {
                            authorName = new String((byte[]) authorInfo.get("username"));
                        }
                    }

                    // A missing or empty avatar URL falls back to the default avatar that matches
                    // the theme, which also clears an image left on a recycled row.
                    if (avatarUrl == null || avatarUrl.length() <= 0) {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    } else {
                        Uri uri = Uri.parse(avatarUrl);
                        // Passing the old controller lets Fresco reuse it when a recycled row is
                        // given a new URL.
                        DraweeController dc = Fresco.newDraweeControllerBuilder()
                                .setUri(uri)
                                .setAutoPlayAnimations(true)
                                .setOldController(holder.avatarView.getController())
                                .build();
                        holder.avatarView.setController(dc);
                    }
                } else {
                    holder.avatarView.setImageResource(appContext.themeManager.isDarkTheme()
                            ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }


                // Without a username in extras, the plain author name is shown.
                if (authorName == null) {
                    authorName = conversation.authorName;
                }
                holder.authorView.setText(authorName);

                // Time
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // A conversation from today shows only its time, while older ones show their
                    // date, both in the device's default time zone.
                    if (DateUtils.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(
                                appContext, conversation.date,
                                TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(
                                appContext, conversation.date,
                                TimeZone.getDefault()));
                    }
                } else {
                    // An empty text is set so that a recycled row does not keep the time of
                    // another conversation.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colors are set on every bind, so each row follows the current theme whichever
                // card layout it was inflated from.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                }

                // Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return row;
        }
    }

    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;
    }

    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Runs on the background task's worker, with onPreExecute and onPostExecute updating the views
     * around it. onPostExecute is the only place that changes page, hasMore and the adapter after
     * a fetch.
     */
    public class LoadConversationsTask extends
            BackgroundTask<Void, Void, ApiResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // Hides any earlier empty message and shows the progress bar while the request runs.
            emptyView.setVisibility(View.GONE);
            setProgressVisible();
        }

        @Override
        public ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Fetch the next page of conversations
                int nextPage = page + 1;
                return appContext.forumManager.getConversationPage(moduleId,
                        nextPage, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // A null result is handled in onPostExecute the same way as a failed response.
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<ConversationPage> result) {
            // If the fragment has been detached, the result is dropped without touching views.
            if (!isAdded())
                return;

            String errorMsg = "";

            // On failure, page and the adapter are left unchanged. A toast with the server message,
            // or a standard error, is shown, and the empty view too while no conversation is
            // loaded.
            if (result == null || !result.success
                    || result.data == null
                    || result.data.conversations == null
                    || result.data.conversations.size() < 0) {
                // The empty view is shown only when nothing has loaded yet, so a failed later page
                // keeps the rows already shown.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // unable to load conversations, display error as
                // Toast
                if (result != null && result.message != null
                        && result.message.length() > 0) {
                    errorMsg = result.message;
                } else {
                    errorMsg = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG)
                        .show();

            } else {
                // Page loaded, advance the page counter
                page++;
                // The first success creates the adapter around the returned list and picks the
                // card layout for the current theme. That layout stays fixed until the adapter is
                // rebuilt.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // This covers a list that was rebuilt after the adapter existed but had none
                    // set yet.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }
                // A full page of 20 keeps hasMore true. A shorter page, including an empty one,
                // ends paging, and the footer is then removed.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // Remove footer
                if (!hasMore)
                    listView.removeFooterView(footerView);

                // A first page with no conversations lands here and shows the empty view.
                if (adapter == null || adapter.getCount() == 0) {
                    // show empty
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Scroll to top on first page
                if (page == 0) {
                    // The selection is set only after page 0, so later pages append without moving
                    // the scroll position, and a reload starts just below the spacer header.
                    listView.setSelectionAfterHeaderView();
                }

                // Update load flag
                loading = false;
                animateProgressOut();
            }

            // This runs for both outcomes, so the progress bar also fades out after a failure.
            animateProgressOut();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }
    }

}
