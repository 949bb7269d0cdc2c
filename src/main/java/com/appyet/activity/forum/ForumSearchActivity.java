package com.appyet.activity.forum;

/**
 * Plain screen: shows what it was opened with.
 */
public class ForumSearchActivity extends ForumPlainActivity {
}
