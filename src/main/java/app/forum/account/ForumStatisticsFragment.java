/*
 * Shows a forum module's statistics as a themed card list with a refresh menu item. onCreate
 * stores the application context, which onCreateView, onActivityCreated and every nested class
 * read for the theme and the forum manager, so it must run first. onActivityCreated reads the
 * module id, gets the session, hides both the card and the empty view, and starts
 * LoadStatisticsTask. That task shows the progress bar, fetches the statistics off the main
 * thread, then turns each non-null count into a StatisticsItem. It wraps the items in a
 * StatisticsCard, shows either the card or the empty view, and fades the progress bar out. The
 * refresh item and an activity result with request code 111 start the task again.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.net.api.ApiResult;
import app.common.BackgroundTask;
import app.common.MenuIconTinter;
import app.util.ColorUtils;
import app.util.ErrorLogger;
import app.forum.data.StatisticsItem;
import app.forum.data.model.ForumSession;
import app.forum.data.model.StatisticsResult;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.me.contro.te.video.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	public ForumSession session;
	public CardViewNative statisticsCard;
	public TextView emptyView;
	public ApplicationContext appContext;
	/**
	 * Read from the fragment arguments and passed to every forumManager call, so session, forum
	 * and statistics all belong to one module.
	 */
	public long moduleId;
	/**
	 * Holds the most recently started task, so the refresh handler can tell whether a load is
	 * still running.
	 */
	public LoadStatisticsTask loadTask;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong returns 0 when the key is absent, so a missing argument loads module 0
		// rather than failing here.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		session = appContext.forumManager.getSession(moduleId);

		// Both views are looked up on the activity, not on this fragment's view. They stay hidden
		// until the first load decides which one to show.
		statisticsCard = getActivity().findViewById(
				R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Load Data
		loadTask = new LoadStatisticsTask();
		loadTask.execute();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlike the refresh item, this branch starts a new task without checking whether one is
		// still running.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem menuItem = menu.findItem(R.id.menu_refresh);

			// Both branches set the same drawable; only the tint differs. It is white when the
			// action bar background needs white foreground, grey600 otherwise. A failure is logged
			// so the menu still appears.
			if (ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				menuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuItem, R.color.white);
			} else {
				menuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same isDarkTheme() flag also picks the row layout and the header title colour, so these must
		// change together.
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A tap while a load is running is ignored. The item still falls through to the
			// superclass call, which decides the return value.
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	/**
	 * Hides the progress bar only once the fade-out animation has ended. Without this it would
	 * reappear at full opacity when the animation finished.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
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

	public final void fadeOutProgress() {
		try {
			// When the fragment has no view there is no progress bar to animate, so the call does
			// nothing.
			if (getView() != null) {
				ProgressBar pbar = getView().findViewById(
						R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(pbar));
				pbar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void showProgress() {
		try {
			// No null check here; if the view or bar is missing, the exception is logged and the
			// load goes on without a visible progress bar.
			ProgressBar pbar = getView()
					.findViewById(R.id.progress);
			pbar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
	}
	
	/**
	 * The card built from one load's statistics, with one list row per StatisticsItem, a header
	 * titled from the statistics string, and a theme-dependent row layout.
	 */
	public class StatisticsCard extends CardWithList {

		public List<ListObject> rows;
		public List<StatisticsItem> items;

		public StatisticsCard(Context context) {
			super(context);
		}

		public void setItems(List<StatisticsItem> items) {
			// Items must be set before init() runs, since initChildren() builds one row per item from this list.
			this.items = items;
			init();
		}

		@Override
		public int getChildLayoutId() {
			// Uses the same isDarkTheme() test as onCreateView, so the rows match the surrounding
			// layout.
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			StatisticsHeaderCard headerCard = new StatisticsHeaderCard(
					this.getContext());
			headerCard.setTitle(getString(R.string.statistics));
			return headerCard;
		}

		@Override
		public List<ListObject> initChildren() {
			// Rows are rebuilt from items on every call, each with the same outline icon.
			rows = new ArrayList<ListObject>();
			for (StatisticsItem item : items) {
				StatisticsRowItem row = new StatisticsRowItem(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.label_variant_outline;
				rows.add(row);
			}
			return rows;
		}

		@Override
		public void initCard() {

		}

		@Override
		public View setupChildView(final int position, ListObject row,
				View convertView, ViewGroup parent) {
			TextView rowLabel = convertView
					.findViewById(R.id.row_label);
			TextView rowValue = convertView
					.findViewById(R.id.row_value);
			ImageView rowIcon = convertView
					.findViewById(R.id.icon);

			StatisticsRowItem iItem = (StatisticsRowItem) row;
			rowLabel.setText(iItem.label);

			// Values over 20 characters are cut to their first 19 plus "...". A 25-character value
			// shows as 22 characters, while a value of exactly 20 is shown whole. Clicking the row
			// shows the full value.
			if (iItem.value.length() > 20) {
				rowValue.setText(iItem.value.substring(0, 19) + "...");
			} else {
				rowValue.setText(iItem.value);
			}

			rowIcon.setImageResource(iItem.iconRes);
			// The icon takes the value text's current colour, so it follows the theme without a
			// separate colour resource.
			rowIcon.setColorFilter(rowValue.getCurrentTextColor());

			return convertView;
		}

		public class StatisticsHeaderCard extends CardHeader {

			public String iconUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				SimpleDraweeView imageView = null;
				TextView textView = null;
				if (view != null) {
					imageView = view
							.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						// TextUtils.isEmpty is true for both null and "", so the header image is
						// hidden unless iconUrl has text.
						if (TextUtils.isEmpty(iconUrl)) {
							// Hide img
							imageView.setVisibility(View.GONE);
						} else {
							// The new controller reuses the old one and keeps animations from
							// autoplaying. A bad URL or pipeline error is logged, and the title
							// below is still set.
							try {
								// Set icon
								imageView.setController(Fresco
										.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder
												.newBuilderWithSource(Uri.parse(iconUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imageView.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}
					textView = view
							.findViewById(R.id.card_header_title);
					if (textView != null) {
						// mTitle is the value given to setTitle in initCardHeader.
						textView.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							textView.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_title));
						} else {
							textView.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class StatisticsRowItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;

			public StatisticsRowItem(Card parentCard) {
				super(parentCard);
				// The listener is attached in the constructor, so every row, including those whose
				// value was truncated, shows its full value in a long toast when clicked.
				setupClick();
			}

			public final void setupClick() {
				this.setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view,
							int position, ListObject item) {
						StatisticsRowItem iItem = (StatisticsRowItem) item;
						Toast.makeText(appContext, iItem.value,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public class LoadStatisticsTask extends
			BackgroundTask<Void, Void, ApiResult<StatisticsResult>> {

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public ApiResult<StatisticsResult> doInBackground(
				Void... params) {
			
			try {
				// The forum is loaded first when the session has none, and the statistics request
				// runs only after that. Any exception is logged and null is returned, which
				// onPostExecute handles as a failed load.
				if (session.forum == null) {
					appContext.forumManager.loadForum(moduleId);
				}

				return appContext.forumManager.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(ApiResult<StatisticsResult> result) {
			// getString, getActivity and the card views need an attached fragment, so a result
			// that arrives after detaching is dropped without touching the UI.
			if (!isAdded()) {
				return;
			}
			
			if (result != null && result.success && result.data != null) {
				// DecimalFormat() uses the default locale's pattern with grouping, so in a US
				// locale 1234567 becomes "1,234,567".
				DecimalFormat formatter = new DecimalFormat();
				List<StatisticsItem> items = new ArrayList<StatisticsItem>();
				
				// Each count becomes a row only when non-null. The order is fixed: threads, posts,
				// members, active members, total online, guests online.
				if (result.data.totalThreads != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = formatter.format(result.data.totalThreads);
					items.add(item);
				}
				if (result.data.totalPosts != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = formatter.format(result.data.totalPosts);
					items.add(item);
				}
				if (result.data.totalMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = formatter.format(result.data.totalMembers);
					items.add(item);
				}
				if (result.data.activeMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = formatter.format(result.data.activeMembers);
					items.add(item);
				}
				if (result.data.totalOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = formatter.format(result.data.totalOnline);
					items.add(item);
				}
				if (result.data.guestOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = formatter.format(result.data.guestOnline);
					items.add(item);
				}
				if (items.size() > 0) {
					StatisticsCard statisticsCard = new StatisticsCard(appContext);
					statisticsCard.setItems(items);
					// The first successful load attaches the card; later refreshes replace it in
					// the same view.
					if (getStatisticsCard().getCard() == null) {
						getStatisticsCard().setCard(statisticsCard);
					} else {
						getStatisticsCard().replaceCard(statisticsCard);
					}
					getStatisticsCard().setVisibility(View.VISIBLE);
					getEmptyView().setVisibility(View.GONE);
				} else {
					getStatisticsCard().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}
			} else {
				// On failure the empty view is shown, and a toast appears only when the result
				// carries a non-empty message. A null result, from an exception, shows no toast.
				getStatisticsCard().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.VISIBLE);
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
				}
			}

			// Reached on every path after the isAdded check, so the progress bar fades out whether
			// the load succeeded, failed or returned no counts.
			fadeOutProgress();
		}
	}

	private CardViewNative getStatisticsCard() {
		return statisticsCard;
	}
	

	private TextView getEmptyView() {
		return emptyView;
	}

}
