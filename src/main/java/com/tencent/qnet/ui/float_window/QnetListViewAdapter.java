/*
 * Backs the float window's profile list with one row per string. The single selected row is
 * highlighted with fixed colors, while other rows use the selector resources. The service builds a
 * new adapter on each rebuild and moves the highlight through setSelectPosition.
 */
package com.tencent.qnet.ui.float_window;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class QnetListViewAdapter extends BaseAdapter {

    private Context m_context;

    private List<String> m_data;
    /**
     * -1 means no row is highlighted until setSelectPosition receives a valid index.
     */
    private int selectedPosition = -1;
    private int text_selected_color;
    private int bg_selected_color;
    private ColorStateList colors;
    public QnetListViewAdapter(Context context, List<String> data) {
        m_context = context;
        m_data = data;
        Resources res = m_context.getResources();
        // Colors are resolved once here and reused for every row.
        text_selected_color =res.getColor(R.color.fw_text_pressed);
        bg_selected_color =res.getColor(R.color.fw_bg_selected);
        colors = m_context.getResources().getColorStateList(R.color.listview_text_color_selector);
    }

    @Override
    public Object getItem(int position) {
        // With null data getCount is 0, so the list never asks for an item and get is not reached.
        return m_data == null ? null : m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return m_data == null ? 0 : m_data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled through the ViewHolder stored in the tag, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(m_context).inflate(R.layout.layout_fw_listview_item, parent, false);
            holder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String text = (String) getItem(position);
        holder.txt_item.setText(text);

        // Both branches set the text color and the background, so a recycled row that was
        // highlighted loses the highlight when it is reused for another position.
        if (position == selectedPosition) {
            //选中的文件颜色
            holder.txt_item.setTextColor(text_selected_color);
            convertView.setBackgroundColor(bg_selected_color);
        } else {
            //设置未选中的文件颜色
            holder.txt_item.setTextColor(colors);
            convertView.setBackgroundResource(R.drawable.fw_listview_color_selector);
        }
        return convertView;
    }



    /**
     * Positions outside the list are ignored and keep the current highlight. notifyDataSetChanged
     * redraws the rows so the previous highlight is cleared.
     */
    public void setSelectPosition(int position) {
        if (position >= 0 && position < m_data.size()) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView txt_item;
    }
}
