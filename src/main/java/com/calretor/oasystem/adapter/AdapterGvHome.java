/*
 * Binds home-screen grid cells, each pairing an image resource id from the base adapter's list
 * with the label at the same position in arrayName. Two labels also carry a count badge from the
 * shared MainActivity.ModelNum object. Its fields are read each time a cell is bound rather than
 * copied, so a rebind picks up their current values.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class AdapterGvHome extends AdapterBase {


    private MainActivity.ModelNum modelNum;

    private ArrayList<String> arrayName;

    /**
     * 首页item的适配器
     */
    public AdapterGvHome(Context context, List list,MainActivity.ModelNum modelNum,ArrayList<String> arrayName) {
        super(context, list);
        this.modelNum=modelNum;
        this.arrayName=arrayName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.home_gv_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ivHome = (ImageView) convertView.findViewById(R.id.ivHome);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String name = arrayName.get(position);

        // The label text chooses the count: "待收文件" uses exchange and "待办文件" uses offiece. A null
        // or zero count hides the badge; for example, exchange 5 shows "5", while exchange 0 hides
        // it.
        if (name.equals("待收文件")) {
            if (modelNum.exchange != null && modelNum.exchange!= 0) {
                viewHolder.tvNum.setText( modelNum.exchange+"");
                viewHolder.tvNum.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvNum.setText("0");
                viewHolder.tvNum.setVisibility(View.GONE);
            }
        } else if (name.equals("待办文件")) {
            if (modelNum.offiece != null && modelNum.offiece!= 0) {
                viewHolder.tvNum.setText( modelNum.offiece+"");
                viewHolder.tvNum.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvNum.setText("");
                viewHolder.tvNum.setVisibility(View.GONE);
            }
        } else {
            // Every other label hides the badge as well, because a recycled cell may still show a
            // badge from one of the two counted labels.
            viewHolder.tvNum.setVisibility(View.GONE);
            viewHolder.tvNum.setText("");
        }
        // The entry at this position must be an Integer drawable id, or the cast throws.
        viewHolder.ivHome.setImageResource((Integer) getList().get(position));
        viewHolder.tvName.setText(arrayName.get(position));

        return convertView;
    }

    class ViewHolder {
        ImageView ivHome;
        TextView tvName;
        TextView tvNum;
    }
}
