/*
 * Shows each streak as a row with its name, its best trip count and its current trip count. Rows
 * are recycled through a holder stored in the view's tag. getView inflates a row only when no
 * recycled view is given.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Streak;

import java.util.List;

public class StreaksAdapter extends ArrayAdapter<Streak> {
	public static final String TAG = "StreaksAdapter";

	public Context context;
	public List<Streak> streaks;

	public StreaksAdapter(Context context, int layoutResourceId, List<Streak> streaks) {
		super(context, layoutResourceId, streaks);
		this.context = context;
		this.streaks = streaks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StreaksHolder holder;
		Streak item = streaks.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.streaks_item_dash, parent, false);
		}

		// A freshly inflated row has no tag, so a holder is built and attached. A recycled row
		// reuses its holder and skips the lookups.
		if (convertView != null && convertView.getTag() != null) {
			holder = (StreaksHolder) convertView.getTag();
		} else {
			holder = new StreaksHolder();
			holder.streakImage = convertView.findViewById(R.id.streak_image);
			holder.streakName = convertView.findViewById(R.id.streak_name);
			holder.numTripsBest = convertView.findViewById(R.id.num_trips_best);
			holder.numTripsCurrent = convertView.findViewById(R.id.num_trips_current);
			convertView.setTag(holder);
		}

		// The same image is set for every streak, whatever its handle.
		holder.streakImage.setImageResource(R.drawable.streak_accel);

		// Only these five handles set a name. A null handle throws NullPointerException, as an
		// enum switch does.
		switch (item.handle) {
			case ACCELERATION:
				holder.streakName.setText(R.string.dash_streak_no_acceleration);
				break;
			case BRAKING:
				holder.streakName.setText(R.string.dash_streak_no_braking);
				break;
			case SPEEDING:
				holder.streakName.setText(R.string.dash_streak_no_speeding);
				break;
			case CORNERING:
				holder.streakName.setText(R.string.dash_streak_no_cornering);
				break;
			case DISTRACTION:
				holder.streakName.setText(R.string.dash_streak_no_distraction);
				break;
		}

		// Best and current counts use the same format string, so the two figures read alike.
		holder.numTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips), item.best.tripCount));
		holder.numTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips), item.current.tripCount));

		return convertView;
	}

	private static class StreaksHolder {
		public TextView numTripsBest;
		public TextView numTripsCurrent;
		public ImageView streakImage;
		public TextView streakName;
	}
}
