/*
 * Binds a list of FeedItems to RecyclerView rows, choosing for each position between a header, an
 * ad placeholder and two item layouts. Null entries in the backing list stand for the header and
 * placeholders. The list is changed through setItems, addItems and removeItem, and each of these
 * notifies the affected range. Item rows show the title, feed name, relative date, star and
 * thumbnails from the item or its HTML description. A media state is also shown, and it can be
 * rebound alone through a payload.
 */
package app.feed.article.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.me.contro.te.video.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of an article list: view type 0 is the header (the leading null), -1 an ad placeholder
 * (any other null), 1 an item in the list's layout and 2 an item in the alternative layout (used
 * for an item whose description holds three images). The list given is the live backing list.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Captures the src value of each img tag, quoted with single or double quotes, in any letter
     * case; group 1 is the URL.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    public List<FeedItem> items;
    public final Hashtable<Long, Feed> feedsById;
    private final int itemLayout;
    private final int itemLayoutAlt;
    private final int spacing;

    /**
     * module, modulesById, gridMode, listMode, layoutName, listOptions and spanCount are the list's
     * set-up as the fragment passes it; the rows here need only the layouts, spacing and feeds.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int itemLayoutAlt, int spacing, boolean gridMode,
                           boolean listMode, String layoutName, Object listOptions, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.itemLayoutAlt = itemLayoutAlt;
        this.spacing = spacing;
    }

    public FeedItem getItem(int position) {
        // Returns null both for positions out of range and for the null header and placeholder
        // entries; getItemViewType relies on this.
        return position < 0 || position >= getItemCount() ? null : items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> page) {
        // The start is taken before addAll so that the inserted range begins at the old end; e.g.
        // 20 items plus a page of 10 notifies positions 20 to 29.
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf matches by equals; an item not in the list is ignored.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /** Image loading runs only while the list is active (its screen resumed). */
    public void setActive(boolean active) {
        // The Fresco pipeline is shared by the whole process, so pausing it holds back all image
        // requests, not only those of this list.
        if (active)
            Fresco.getImagePipeline().resume();
        else
            Fresco.getImagePipeline().pause();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item == null)
            return position == 0 ? 0 : -1;
        // The alternative layout is chosen only when one exists (not -1) and the description
        // yields three images. images stops at three, so five img tags still give 3 and type 2,
        // while two img tags give type 1.
        return itemLayoutAlt != -1 && images(item.getDescription(), 3).size() == 3 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.feeditem_header : viewType == -1 ? R.layout.feeditem_placeholder
                : viewType == 2 ? itemLayoutAlt : itemLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Header and placeholder rows have nothing to bind, so a bare holder is used and they keep
        // their own margins; item rows get spacing on every side.
        if (viewType <= 0)
            return new RecyclerView.ViewHolder(view) { };
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only item rows are bound; header and placeholder rows stay as inflated.
        if (holder instanceof ItemHolder)
            bind((ItemHolder) holder, items.get(position));
    }

    /** A FeedItem payload (a download or playing change) rebinds only the media state. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Any non-empty payload list takes the light path; what the payload holds is not examined.
        if (payloads.isEmpty() || !(holder instanceof ItemHolder))
            onBindViewHolder(holder, position);
        else
            bindMediaState((ItemHolder) holder, items.get(position));
    }

    private void bind(ItemHolder h, FeedItem item) {
        boolean dark = appContext.themeManager.isDarkTheme();
        h.title.setText(item.getTitle());
        h.title.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_title : R.color.theme_light_title));
        // Read items are drawn at half opacity.
        h.title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        // A missing map or an unknown feed id leaves the feed name empty.
        Feed feed = feedsById != null ? feedsById.get(item.getFeed().getFeedId()) : null;
        h.feedTitle.setText(feed != null ? feed.getTitle() : null);
        h.date.setText(item.getPubDate() != null ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()) : null);
        int footer = ContextCompat.getColor(appContext, dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        h.feedTitle.setTextColor(footer);
        h.date.setTextColor(footer);
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        // A one-thumbnail layout uses only the item's own thumbnail link, while a three-thumbnail
        // layout takes up to three images from the description and ignores that link.
        List<String> links = h.thumbnails.length == 1 ? new ArrayList<>() : images(item.getDescription(), h.thumbnails.length);
        if (h.thumbnails.length == 1 && item.getThumbnailLink() != null)
            links.add(item.getThumbnailLink());
        for (int i = 0; i < h.thumbnails.length; i++) {
            // Slots beyond the links found are hidden, so a recycled row keeps no image from an
            // earlier item.
            h.thumbnails[i].setVisibility(i < links.size() ? View.VISIBLE : View.GONE);
            if (i < links.size())
                h.thumbnails[i].setImageURI(links.get(i));
        }
        bindMediaState(h, item);
    }

    private void bindMediaState(ItemHolder h, FeedItem item) {
        // The playing flag and state are recomputed from appContext on every bind and written back
        // onto the item, so the row and the item agree with appContext.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        h.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
        // A null text, from any state not listed in downloadText, hides the download label.
        String state = downloadText(item);
        h.download.setText(state);
        h.download.setVisibility(state != null ? View.VISIBLE : View.GONE);
    }

    private String downloadText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return appContext.getString(R.string.download_queued);
            case Download.STATE_DOWNLOADING:
                // Negative percentages show as 0; e.g. 42.6 rounds to 43.
                return appContext.getString(R.string.download_progress, Math.max(0, Math.round(item.PercentDownloaded)));
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.download_paused);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.download_failed);
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.download_completed);
            default:
                return null;
        }
    }

    /** Up to max image links of an HTML description. */
    private static List<String> images(String html, int max) {
        List<String> links = new ArrayList<>();
        if (html != null) {
            Matcher m = IMAGE.matcher(html);
            // The size check comes first, so no further match is searched once max links are
            // found.
            while (links.size() < max && m.find())
                links.add(m.group(1));
        }
        return links;
    }

    /** The views of an item row; the alternative layout has three thumbnails. */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title, feedTitle, date, download;
        final View star, playing;
        final SimpleDraweeView[] thumbnails;

        ItemHolder(View v) {
            super(v);
            title = v.findViewById(R.id.feeditem_title);
            feedTitle = v.findViewById(R.id.feeditem_feed_title);
            date = v.findViewById(R.id.feeditem_date);
            download = v.findViewById(R.id.feeditem_download);
            star = v.findViewById(R.id.feeditem_star);
            playing = v.findViewById(R.id.feeditem_playing);
            // Whether the layout has a third thumbnail view decides between one and three slots;
            // the second view is looked up only in the three-slot case.
            SimpleDraweeView third = v.findViewById(R.id.feeditem_thumbnail3);
            SimpleDraweeView first = v.findViewById(R.id.feeditem_thumbnail);
            thumbnails = third == null ? new SimpleDraweeView[]{first}
                    : new SimpleDraweeView[]{first, v.findViewById(R.id.feeditem_thumbnail2), third};
        }
    }
}
