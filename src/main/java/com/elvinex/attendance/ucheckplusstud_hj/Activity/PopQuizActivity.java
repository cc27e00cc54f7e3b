/*
 * Hosts PopQuizFragment for one lecture, whose name, number and class number come from intent
 * extras. Both the refresh menu item and a flip of the fragment's view flipper to its back side
 * reload the list. The back key first returns a flipped view to its front and only leaves the
 * screen when nothing is flipped.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_hj.Fragment.PopQuizFragment;
import com.elvinex.attendance.ucheckplusstud_hj.R;

public class PopQuizActivity extends BaseFragmentActivity {

	private PopQuizFragment mPopQuizFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String 	lectureName 		= getIntent().getStringExtra("LECTURE_NAME");
		// Absent numeric extras default to -1 and are passed to the fragment unchanged.
		int 	lectureNumber		= getIntent().getIntExtra("LECTURE_NUMBER", -1);
		int 	classNoID			= getIntent().getIntExtra("CLASS_NO", -1);

		setBottomBarVisibility(View.GONE);
		getSupportActionBar().setTitle(lectureName);	
		setStudentInfoBarVisibility(View.GONE);

		mPopQuizFragment = new PopQuizFragment(lectureNumber, classNoID);
		setContentFragment(mPopQuizFragment);

		// Reloading when the flipper leaves the front side means the back side is filled from
		// fresh data.
		mPopQuizFragment.setOnViewFlipperStateListener(new PopQuizFragment.OnViewFlipperStateListener() {

			@Override
			public void OnFlipStateChange(boolean isFront) {
				if(!isFront) {
					mPopQuizFragment.refreshList();
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_menu_item) {
			say(getString(R.string.reload));
			mPopQuizFragment.refreshList();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// While the fragment is flipped, back restores the flipper instead of leaving the
			// screen.
			if(mPopQuizFragment.getIsFlipped()) {
				mPopQuizFragment.restoreViewFlipper();
				// Skipping super here keeps the default back handling from running, so the
				// activity stays open.
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, the screen name is substituted into the tts_move_to_screen format and
		// passed to say.
		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_popquiz)));
	}
}
