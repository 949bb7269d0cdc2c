/*
 * Fills the article layout from four intent extras keyed by the ARG_ constants: a plain title and
 * feed name, the description rendered from HTML, and a link button that opens the link in a VIEW
 * intent.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.me.contro.te.video.R;

/**
 * A plain article screen: the title, feed and text the list handed over, and its link.
 */
public class ArticleActivity extends AppCompatActivity {
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_FEED = "ARG_FEED";
    public static final String ARG_DESCRIPTION = "ARG_DESCRIPTION";
    public static final String ARG_LINK = "ARG_LINK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.article_title)).setText(intent.getStringExtra(ARG_TITLE));
        ((TextView) findViewById(R.id.article_feed)).setText(intent.getStringExtra(ARG_FEED));
        String description = intent.getStringExtra(ARG_DESCRIPTION);
        ((TextView) findViewById(R.id.article_description)).setText(
                description == null ? null : Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        String link = intent.getStringExtra(ARG_LINK);
        // Disabling the button when there is no link keeps its click listener, which parses the
        // link, from being reached.
        findViewById(R.id.article_link).setEnabled(link != null);
        findViewById(R.id.article_link).setOnClickListener(
                v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }
}
