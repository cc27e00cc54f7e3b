/*
 * Shows a pop-up style screen for a push message: title and message come from intent extras and
 * are passed to say as one string. An optional URLS array fills a centered list, where tapping an
 * entry opens that address through CommonUtil.openWebpageByUrl and closes the screen. The confirm
 * button only closes it.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;

public class PushAlertDialogActivity extends BaseFragmentActivity{

    private Button mConfirmBtn;
    private TextView mTitleTv;
    private TextView mMessageTv;
    private ListView mPopupListView;
    private Context mContext;

    private String[] mUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base activity's student info bar, toolbar and bottom bar are hidden so only the
        // dialog layout is visible.
        setStudentInfoBarVisibility(View.GONE);
        setToolBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        mContext = this;

        String title = getIntent().getStringExtra("TITLE");
        String msg = getIntent().getStringExtra("MESSAGE");
        // URLS may be absent, giving null; the list is shown only when it has at least one entry.
        mUrls = getIntent().getStringArrayExtra("URLS");

        say(title + msg);

        setContentView(R.layout.push_alert_dialog_activity);

        mTitleTv = findViewById(R.id.popup_title_tv);
        mMessageTv = findViewById(R.id.popup_message_tv);
        mConfirmBtn = findViewById(R.id.popup_confirm_btn);
        mPopupListView = findViewById(R.id.popup_listview);

        mTitleTv.setText(title);
        mMessageTv.setText(msg);

        if (mUrls != null && mUrls.length > 0) {
            mPopupListView.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mUrls) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Every row, recycled ones included, passes through this restyling, so each
                    // entry gets the primary colour, 14sp text and centered gravity.
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv.setGravity(Gravity.CENTER);
                    return tv;
                }
            };
            mPopupListView.setAdapter(adapter);
            mPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The same array backs the adapter, so the position indexes the URL that was
                    // tapped.
                    CommonUtil.openWebpageByUrl(mContext, mUrls[position]);
                    finish();
                }
            });
        } else {
            mPopupListView.setVisibility(View.GONE);
        }

        // Confirm only closes the screen; nothing is opened or stored.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
