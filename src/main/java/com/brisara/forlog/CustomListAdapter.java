/*
 * Adapts a list of Message objects to list rows for a ListView. Each row shows the headline, text
 * and date, and its background tells the two kinds of sender apart by getWho().
 */
package com.brisara.forlog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the message list: sender, text and date of each Message.
 */
public class CustomListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the caller's later changes to this list show on the next
     * redraw.
     */
    private final ArrayList<Message> listData;
    private final LayoutInflater layoutInflater;

    public CustomListAdapter(Activity context, ArrayList<Message> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list gives one; only new rows are inflated.
        if (convertView == null) {
            // The parent is passed only for layout parameters; attachToRoot is false because the
            // ListView adds the row itself.
            convertView = layoutInflater.inflate(R.layout.list_row_message, parent, false);
        }
        Message message = listData.get(position);
        ((TextView) convertView.findViewById(R.id.headline)).setText(message.getHeadline());
        ((TextView) convertView.findViewById(R.id.reporter)).setText(message.getText());
        ((TextView) convertView.findViewById(R.id.date)).setText(message.getDate());
        // the driver's own messages (who != 0) stand apart from the company's
        convertView.setBackgroundColor(message.getWho() == 0 ? 0xFFFFFFFF : 0xFFFFE0CC);
        return convertView;
    }
}
