/*
 * Filters the main action list as the search text changes and swaps the empty-view message to
 * match. With text, matches are stacked from the bottom and the empty view offers a web search,
 * which Taskbar.onClick runs for R.id.empty; with no text the filter is cleared, the list stacks
 * from the top and the usual empty message returns.
 */
package com.belrolia.taskbarw8.ui.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.belrolia.taskbarw8.R;

class SearchTextWatcher implements TextWatcher {

    final Taskbar taskbar;

    SearchTextWatcher(Taskbar taskbar) {
        this.taskbar = taskbar;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields are set only after inflation and setAppAdapter; before that typing has no
        // effect.
        if (taskbar.mAdapter != null && taskbar.mListView != null) {
            if (s != null && s.length() > 0) {
                taskbar.mAdapter.getFilter().filter(s);
                taskbar.mListView.setStackFromBottom(true);
                taskbar.setEmptyViewText(R.string.search_with_google);
            } else {
                taskbar.mAdapter.getFilter().filter("");
                taskbar.mListView.setStackFromBottom(false);
                taskbar.setEmptyViewText(R.string.empty_task);
            }
        }
    }

}
