package com.elvinex.attendance.ucheckplusstud_hj.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

/**
 * 푸시 설정 목록 어댑터. 스위치를 바꾸면 항목의 isYn을 Y/N으로 바꾸고 리스너에 알린다.
 */
public class PushSettingListAdapter extends RecyclerView.Adapter<PushSettingListAdapter.SwitchViewHolder> {

    public interface OnPushSettingEventListener {
        void onSwitchValueChanged(PushSettingSwitchItem switchItem);
    }

    private final ArrayList<PushSettingItem> mItems;
    private final Context mContext;
    private OnPushSettingEventListener mOnPushSettingEventListener;

    public PushSettingListAdapter(ArrayList<PushSettingItem> items, Context context) {
        mItems = items;
        mContext = context;
    }

    public void setOnPushSettingEventListener(OnPushSettingEventListener listener) {
        mOnPushSettingEventListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).type;
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SwitchViewHolder(LayoutInflater.from(mContext).inflate(R.layout.push_setting_switch_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, int position) {
        PushSettingSwitchItem item = (PushSettingSwitchItem) mItems.get(position);
        holder.mTitleTv.setText(item.titleMsg);
        holder.mDescriptionTv.setText(item.descriptionMsg);
        holder.mSwitch.setOnCheckedChangeListener(null);
        holder.mSwitch.setChecked("Y".equalsIgnoreCase(item.isYn));
        holder.mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.isYn = isChecked ? "Y" : "N";
            if (mOnPushSettingEventListener != null) mOnPushSettingEventListener.onSwitchValueChanged(item);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class SwitchViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleTv;
        final TextView mDescriptionTv;
        final Switch mSwitch;

        SwitchViewHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.push_setting_item_title_tv);
            mDescriptionTv = itemView.findViewById(R.id.push_setting_item_description_tv);
            mSwitch = itemView.findViewById(R.id.push_setting_item_switch);
        }
    }
}
