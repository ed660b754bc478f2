/*
 * Fills work-history rows, one DoWorkHistoryEntity per position from the base adapter's list, with
 * seven text fields: index, step, person, receive time, flow target, completion time and status.
 * On first inflation a ViewHolder caches the seven TextViews and is stored as the row's tag.
 * Recycled rows are then rebound through the holder without repeated view lookups.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.DoWorkHistoryEntity;

import java.util.List;

public class AdapterDoWorkHistory extends AdapterBase {
    public AdapterDoWorkHistory(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.lv_dowork_histroy_item, null);
            viewHolder.tvIndex = (TextView) convertView.findViewById(R.id.tvIndex);
            viewHolder.tvStep = (TextView) convertView.findViewById(R.id.tvStep);
            viewHolder.tvPerson = (TextView) convertView.findViewById(R.id.tvPerson);
            viewHolder.tvReceiveTime = (TextView) convertView.findViewById(R.id.tvReceiveTime);
            viewHolder.tvFlow = (TextView) convertView.findViewById(R.id.tvFlow);
            viewHolder.tvCompleteTime = (TextView) convertView.findViewById(R.id.tvCompleteTime);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DoWorkHistoryEntity  doWorkHistoryEntity= (DoWorkHistoryEntity) getList().get(position);
        // A null entry skips all binding, so a recycled row keeps the text of whichever entry it
        // showed before.
        if (doWorkHistoryEntity!=null){
            viewHolder.tvIndex.setText(doWorkHistoryEntity.getNumber());
            viewHolder.tvStep.setText(doWorkHistoryEntity.getSetp());
            viewHolder.tvPerson.setText(doWorkHistoryEntity.getWorker());
            viewHolder.tvReceiveTime.setText(doWorkHistoryEntity.getReceiveDate());
            viewHolder.tvFlow.setText(doWorkHistoryEntity.getSendto());
            viewHolder.tvCompleteTime.setText(doWorkHistoryEntity.getCompleteTime());
            viewHolder.tvStatus.setText(doWorkHistoryEntity.getStatus());
        }

        return convertView;
    }

    /**
     * One holder is created per inflated row and kept in its tag. The getTag cast in getView
     * relies on every row this adapter hands out carrying a ViewHolder.
     */
    class ViewHolder{
        TextView tvIndex;
        TextView tvStep;
        TextView tvPerson;
        TextView tvReceiveTime;
        TextView tvFlow;
        TextView tvCompleteTime;
        TextView tvStatus;
    }
}
