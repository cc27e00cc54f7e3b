package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_hj.Fragment.PushSettingFragment;
import com.elvinex.attendance.ucheckplusstud_hj.R;

public class PushSettingActivity extends BaseFragmentActivity {

	private PushSettingFragment mPushSettingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBottomBarVisibility(View.GONE);
		getSupportActionBar().setTitle(getString(R.string.menu_push_setting));

		mPushSettingFragment = new PushSettingFragment();
		setContentFragment(mPushSettingFragment);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 조각 화면은 onStart에서 만들어지므로 그 뒤에 불러온다.
		mPushSettingFragment.refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_menu_item && mPushSettingFragment.isAdded()) {
			say(getString(R.string.reload));
			mPushSettingFragment.refreshList();
		}
		return super.onOptionsItemSelected(item);
	}
}
