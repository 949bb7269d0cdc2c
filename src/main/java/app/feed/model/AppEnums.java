package app.feed.model;

/**
 * The app's enumerations.
 */
public class AppEnums {
    /** What an article list shows. */
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    /** The screen the user is on. */
    public enum ScreenType { FeedArticleView }
}
