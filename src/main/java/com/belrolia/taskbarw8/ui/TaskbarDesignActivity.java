/*
 * Previews and edits the taskbar's look: transparency, panel height and bar height each have a
 * seekbar that changes the preview at once. onCreate reads the screen height, sets the lowest
 * panel height to 20% of it, builds a disabled preview taskbar and then maps the stored Config
 * values onto the seekbars. Only the apply menu item writes the values back to Config, asks
 * TaskbarService to refresh and closes the screen.
 */
package com.belrolia.taskbarw8.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrolia.taskbarw8.CONST;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.ui.adapter.ActionListAdapter;
import com.belrolia.taskbarw8.ui.view.Taskbar;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

import java.util.ArrayList;

import org.baole.ad.AdUtil;

public class TaskbarDesignActivity extends ActionBarActivity implements
		SeekBar.OnSeekBarChangeListener, CONST {
	ActionListAdapter adapter;
	private Config mConf;
	private final Context context = this;
	private TaskbarDb mDb;
	private LinearLayout mLinear;
	private LinearLayout mLinear_status_bar;
	private int mMaxY; // Screen height in pixels
	/**
	 * Lowest panel height in pixels; seekBarHeight's progress is an offset above it.
	 */
	private int mMinY;
	Taskbar mTaskbar;
	/**
	 * Bar height limits in pixels, from dimension resources; seekBarHeightBar's progress is an
	 * offset above minHightBar.
	 */
	private float maxHightBar;
	private float minHightBar;
	private TextView percent_height;
	private TextView percent_height_bar;
	private TextView percent_tran;
	private SeekBar seekBarHeight;
	private SeekBar seekBarHeightBar;
	private SeekBar seekBarTran;

	private void apply() {
		// A progress of 0 is stored as alpha 1, so the saved alpha is always at least 1.
		mConf.setAlphaBg(seekBarTran.getProgress() > 0 ? seekBarTran
				.getProgress() : 1);
		// Progress plus mMinY gives pixels, e.g. a 1000 px screen with progress 300 gives 500 px,
		// which is then converted to a percent of mMaxY.
		mConf.setPercentHeight(Util.convertToPercent(seekBarHeight.getProgress()
				+ mMinY, mMaxY));
		mConf.setHeightBar(seekBarHeightBar.getProgress() + minHightBar);
		// The service refresh runs only after all three values are saved.
		TaskbarService.refreshView(context);
		finish();
	}

	private void init() {
		// Set the seekbar
		seekBarHeight = (SeekBar) findViewById(R.id.sbHeight);
		seekBarTran = (SeekBar) findViewById(R.id.sbTran);
		seekBarTran.setMax(255);
		// E.g. on a 1000 px screen mMinY is 200, so the bar runs from 0 to 800.
		seekBarHeight.setMax(mMaxY - mMinY);
		// Reverses apply: the stored percent is turned into pixels, then mMinY is subtracted.
		seekBarHeight.setProgress(Util.convertToValue(mConf.getPercentHeight(), mMaxY) - mMinY); // Default value
		seekBarTran.setProgress(mConf.getAlphaBg()); // Default value
		// Listeners are attached after the first setProgress calls, so setting the starting
		// positions fires no callbacks.
		seekBarTran.setOnSeekBarChangeListener(this);
		seekBarHeight.setOnSeekBarChangeListener(this);
		percent_height = (TextView) findViewById(R.id.percent_height);
		percent_tran = (TextView) findViewById(R.id.percent_tran);

		// Alpha to percent with integer division, e.g. 128 * 100 / 255 = 50.
		updateTextTran(mConf.getAlphaBg() * 100 / 255);
		updateTextHeight((int) (mConf.getPercentHeight() / 100f));

		// Bottom bar
		seekBarHeightBar = (SeekBar) findViewById(R.id.sbHightBar);
		percent_height_bar = (TextView) findViewById(R.id.percent_hight_bar);
		minHightBar = getResources()
				.getDimension(R.dimen.taskbar_height_min);
		maxHightBar = getResources()
				.getDimension(R.dimen.taskbar_height_max);

		// Float dimensions are truncated to whole pixels for the seekbar range.
		seekBarHeightBar.setMax((int) (maxHightBar - minHightBar));
		seekBarHeightBar.setProgress((int) (mConf.getHeightBar() - minHightBar));
		updateTextHeightBar((int) mConf.getHeightBar());
		seekBarHeightBar.setOnSeekBarChangeListener(this);
	}

	private void initTaskbar() {
		mTaskbar = (Taskbar) findViewById(R.id.taskbar);
		mLinear = (LinearLayout) findViewById(R.id.view_full_panel);
		mLinear_status_bar = (LinearLayout) findViewById(R.id.status_bar_bg);
		mTaskbar.disableViews();
		mTaskbar.updateMonitorTasks();
		adapter = new ActionListAdapter(context,
				new ArrayList<com.belrolia.taskbarw8.model.Action>());
		// Runs after the apps are loaded: attaches the adapter, then loads icons into the preview
		// list.
		adapter.loadAppAsync(new Runnable() {

			@Override
			public void run() {
				mTaskbar.setAppAdapter(adapter);
				adapter.loadIconAsync(mTaskbar.getListView());
			}
		}, mDb);
		// The preview list takes no clicks; the design screen only shows it.
		mTaskbar.getListView().setEnabled(false);
		adapter.setOnClickListener(null);
	}

	private void setHeightBar(int px) {
		updateTextHeightBar(px);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLinear_status_bar
				.getLayoutParams();
		params.height = px;
		mLinear_status_bar.setLayoutParams(params);
	}

	private void setHeightMax(int pxMax) {
		// Pixels to percent of screen height, e.g. 500 on a 1000 px screen gives 50.
		updateTextHeight(pxMax * 100 / mMaxY);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLinear
				.getLayoutParams();
		params.height = pxMax;
		mLinear.setLayoutParams(params);
	}

	private void setViewAlpha(int alpha) {
		// An alpha of 0 changes neither the preview nor its label.
		if (alpha > 0) {
			updateTextTran(alpha * 100 / 255);
			mLinear.getBackground().setAlpha(alpha);
			mLinear_status_bar.getBackground().setAlpha(alpha);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.e("Design", "onBackPressed()");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConf = Config.get(this);
		setTheme(mConf.getTheme());
		setContentView(R.layout.activity_taskbar_design);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		dis.getMetrics(metrics);
		mMaxY = metrics.heightPixels;
		// Truncated to int, e.g. 1920 px gives 384.
		mMinY = (int) (mMaxY * .2);
		mDb = TaskbarDb.getInstance(this);
		// initTaskbar runs before init; init needs mMaxY, mMinY and mConf, which are set just
		// above.
		initTaskbar();
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.apply) {
			apply();
		}
		// Returns true for every item, so no item falls through to default handling.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// One listener serves all three bars, told apart by identity.
		if (seekBar == seekBarTran) {
			setViewAlpha(progress);
		} else if (seekBar == seekBarHeight) {
			setHeightMax(mMinY + progress);
		} else if (seekBar == seekBarHeightBar) {
			setHeightBar((int) (progress + minHightBar));
		}
		// Called for every progress change, whether or not it comes from the user.
		AdUtil.increasePoint(this, "com.rootuninstall.taskbarw8.KEY_AD");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	void updateTextHeight(int percent) {
		// Shared by both percent labels through the same format resource.
		percent_height.setText(getString(R.string.percent, percent));
	}

	void updateTextHeightBar(int pixel) {
		percent_height_bar.setText(getString(R.string.pixel, pixel));
	}

	void updateTextTran(int percent) {
		percent_tran.setText(getString(R.string.percent, percent));
	}
}
