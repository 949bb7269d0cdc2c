/*
 * Puts ForumConversationBoxFragment into android.R.id.content, with the intent's extras as its
 * arguments. It starts ForumMessageActivity for the conversation the fragment reports as chosen,
 * and forwards results of request 8 to that fragment.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.account.ForumConversationBoxFragment;

/**
 * Hosts the conversation list of ARG_MODULE_ID; a chosen conversation opens in the message screen,
 * and a sent new conversation (request 8) is handed to the list.
 */
public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.ConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second list.
        if (savedInstanceState == null) {
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // The Long argument matches putExtra's Serializable overload, so the extra holds a boxed
        // Long, or null when no id was given.
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            // The fragment is looked up by its container, since no tag was given when it was
            // added.
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
