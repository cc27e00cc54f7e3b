/*
 * Hosts PopQuizListFragment under a pop quiz title and a blue title bar. The refresh menu item
 * reloads the list, and each resume passes the screen name to say.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_hj.Fragment.PopQuizListFragment;
import com.elvinex.attendance.ucheckplusstud_hj.R;

public class PopQuizListActivity extends BaseFragmentActivity {

	private PopQuizListFragment mPopQuizListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBottomBarVisibility(View.GONE);
		getSupportActionBar().setTitle(getString(R.string.menu_popquiz));

		setBlueTitleBarText(getString(R.string.its_popquiz_list_tag1));

		mPopQuizListFragment = new PopQuizListFragment();
		setContentFragment(mPopQuizListFragment);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The isAdded check skips refreshing while the fragment is not attached, such as before
		// the first fragment transaction has run.
		if (item.getItemId() == R.id.refresh_menu_item && mPopQuizListFragment.isAdded()) {
			say(getString(R.string.reload));
			mPopQuizListFragment.refreshList();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.tts_menu_popquiz_list)));
	}
}
