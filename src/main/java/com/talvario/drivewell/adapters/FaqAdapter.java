/*
 * Renders the FAQ list, where each row shows the icon and title of the FaqItem at its position.
 * Inflated rows are reused through a ViewHolder kept in the row's tag. When the isNewDesignEnabled
 * resource flag is set, the first row shows its top divider and a bordered background. The last
 * row shows its bottom divider and has no background, and the rows in between get the border with
 * both dividers hidden.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem> {

	public int layoutResourceId;
    public Context context;
    public ArrayList<FaqItem> data = null;
    
    public FaqAdapter(Context context, int layoutResourceId, ArrayList<FaqItem> listsForAdapter) {
        super(context, layoutResourceId, listsForAdapter);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = listsForAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View viewOfListItem = convertView;
        // The flag is read from resources on every bind, and it alone decides whether the divider
        // and background handling below runs.
        boolean isNewDesignEnabled = context.getResources().getBoolean(R.bool.isNewDesignEnabled);
        
        // Check if there is existing view instance that can be recycled
        if (viewOfListItem == null) {

        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewOfListItem = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.iconImage = (ImageView)viewOfListItem.findViewById(R.id.row_icon);
            holder.title = (TextView)viewOfListItem.findViewById(R.id.row_name);
            holder.dividerTop = viewOfListItem.findViewById(R.id.divider_top);
            holder.dividerBottom = viewOfListItem.findViewById(R.id.divider_bottom);
            // The themed getColor overload exists from API 23 (M) on, so older versions fall back
            // to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            	holder.title.setTextColor(context.getResources().getColor(R.color.body_text, context.getTheme()));
            } else {
            	holder.title.setTextColor(context.getResources().getColor(R.color.body_text));
            }
            // Storing the holder in the tag lets a recycled convertView skip the findViewById
            // lookups, as the else branch shows.
            viewOfListItem.setTag(holder);
        } else {
            holder = (ViewHolder) viewOfListItem.getTag();
        }

        // Assign values of the item object to the views so they can be rendered
        holder.iconImage.setBackgroundResource(data.get(position).iconResId);
        holder.title.setText(data.get(position).title);
        // The top divider is hidden on every bind because a recycled row may still show it from
        // having been the first position.
        holder.dividerTop.setVisibility(View.GONE);
        if(isNewDesignEnabled){ 
        	View parentView = viewOfListItem.findViewById(R.id.more_layout);
        	holder.dividerBottom.setVisibility(View.GONE);
        	if (holder.dividerTop != null && holder.dividerBottom !=null) {
        		// Example with 5 rows: position 0 gets the top divider and border, position 4 gets
        		// the bottom divider and no background, and positions 1 to 3 get only the border.
        		// A single-row list matches position 0 first, so it never gets the last-row
        		// treatment.
        		if(position == 0){
        			holder.dividerTop.setVisibility(View.VISIBLE);
        			parentView.setBackgroundResource(R.drawable.border_set);
        		} else if(position == getCount()-1){
        			holder.dividerBottom.setVisibility(View.VISIBLE);
        			// Resource id 0 removes any background a reused row still carries from an
        			// earlier position.
        			parentView.setBackgroundResource(0);
        		} else {
        			parentView.setBackgroundResource(R.drawable.border_set);
        		}
        	}
        
        }
        // Return the completed view to render on screen
        return viewOfListItem;
    }
    
    private void applyStartMargin(View divider) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)divider.getLayoutParams();
        if (params != null) {
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.more_divider_start_margin);
            divider.setLayoutParams(params);
        }
    }

    /**
     * Caches the row's child views so binding does not search the layout again.
     */
    static class ViewHolder {
        public ImageView iconImage;
        public TextView title;

        public View dividerTop;
        public View dividerBottom;
    }
}
