package com.mivorio.dev453956.app993467;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass sets its layout in setContentView(), the base sets up the
 * toolbar and the Up button to the first reachable parent of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Tells whether a screen's parent can be opened.
	 */
	static class ActivityHelper
	{
		public ActivityHelper() {
		}

		boolean isReachable(Activity activity, String style) {
			return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// The swatch comes once the subclass has built its views (the episode screens
					// inflate their controls after super.onCreate).
					if (toolbar != null) {
						onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
					}
					onDelayedAdLoad();
				}
			}
		});
	}

	private int getThemeColor(int attr) {
		TypedArray values = obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/**
	 * The first parent class that loads, or null.
	 */
	Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// try the next one
				}
			}
		}
		return null;
	}

	protected void setToolbarTitle(@StringRes int titleResId) {
		setTitle(titleResId);
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return new ActivityHelper().isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called once the screen is shown, when ads may load.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's colours, -1 for none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, getParentClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
