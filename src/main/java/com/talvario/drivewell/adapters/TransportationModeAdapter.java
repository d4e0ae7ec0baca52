/*
 * Supplies rows for a list of transportation modes, each row an image and a title taken at the
 * same index from the title list and the drawable TypedArray. getItem and getItemId return fixed
 * values, so callers map a row to its UserTransportationMode through getMode. When dummyItem is
 * set, isEnabled makes one row unselectable.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.UserTransportationMode;

import java.util.List;

public class TransportationModeAdapter extends BaseAdapter {

    public List<String> titleList;
    public List<UserTransportationMode> modeList;
    public TypedArray drawableResIs;
    public Context context;
    public boolean dummyItem;

    public TransportationModeAdapter(Context context, List<String> title, TypedArray drawableResIds, List<UserTransportationMode> modeList, boolean dummy) {
        super();
        this.titleList = title;
        this.drawableResIs = drawableResIds;
        this.modeList = modeList;
        this.context = context;
        this.dummyItem = dummy;
    }

    @Override
    public int getCount() {
        // The row count comes only from the titles, so the TypedArray must hold an entry at every
        // position that getView is asked for.
        return titleList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public UserTransportationMode getMode(int i){
        // Reads modeList by the same index as the rows.
        return modeList.get(i);
    }

    @Override
    public boolean isEnabled(int position) {
        // With a dummy item, the second to last row is not selectable
        return !(dummyItem) || (position != titleList.size() - 2);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        // A recycled row keeps its holder in the tag, so only the title and image are set again
        // below.
        if(convertView == null) {

            LayoutInflater createInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = createInflater.inflate(R.layout.transportation_mode_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.trans_mode_image);
            holder.title = (TextView) convertView.findViewById(R.id.trans_mode_title);
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(titleList.get(i));
        //TypedArray is a resource array of ints
        holder.image.setImageDrawable(drawableResIs.getDrawable(i));
        return convertView;

    }

    static class ViewHolder{
        public ImageView image;
        public TextView title;

        public ViewHolder() {}
    }
}
