/*
 * Edits a folder's name, style and icon and hands them back to the caller as a result. The style
 * spinner works in list positions, so STYLES converts a stored style to a position on entry and
 * back to a style on apply.
 */
package com.belrolia.taskbarw8.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.ui.adapter.IconArrayAdapter;

/**
 * Name, style and icon of a folder. The extras "name", "style" and "icon" fill the fields, and
 * "ie" tells an edit from a new folder. Apply returns RESULT_OK with the same three extras (an
 * empty name is refused); the icon is an index into ic_folders, as Util.getFolderIcon reads it.
 */
public class FolderActivity extends Activity implements View.OnClickListener {
    /**
     * Style of each entry of folder_style_entries, in the order they are listed.
     */
    private static final int[] STYLES = {0, 1, 2, 3, 9, 4, 5, 6, 7, 8};

    private EditText mName;
    private Spinner mStyle;
    private Spinner mIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        Intent intent = getIntent();
        setTitle(intent.getBooleanExtra("ie", false) ? R.string.folder_properties : R.string.add_new_folder);

        mName = (EditText) findViewById(R.id.name);
        mStyle = (Spinner) findViewById(R.id.style);
        mIcon = (Spinner) findViewById(R.id.icon);
        // The adapter must be set before the icon selection below, since a position only means
        // something once the rows exist.
        mIcon.setAdapter(new IconArrayAdapter(this, R.array.ic_folders));

        mName.setText(intent.getStringExtra("name"));
        // Worked example: a stored style 9 selects position 4, and style 4 selects position 5. A
        // style not in STYLES selects nothing, leaving the spinner on its first entry.
        int style = intent.getIntExtra("style", 0);
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i] == style) {
                mStyle.setSelection(i);
            }
        }
        mIcon.setSelection(intent.getIntExtra("icon", 0));
        findViewById(R.id.button_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only a completely empty name is refused; a name made of spaces passes.
        if (mName.getText().length() == 0) {
            mName.setError(getString(R.string.folder_name_needed));
            return;
        }
        Intent data = new Intent();
        data.putExtra("name", mName.getText().toString());
        // Reverses the mapping: position 4 gives back style 9.
        data.putExtra("style", STYLES[mStyle.getSelectedItemPosition()]);
        data.putExtra("icon", mIcon.getSelectedItemPosition());
        setResult(RESULT_OK, data);
        finish();
    }
}
