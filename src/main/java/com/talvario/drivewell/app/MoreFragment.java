/*
 * Builds the "More" screen's list of navigation items and a diagnostics options menu. In
 * onActivityCreated, disableMoreTags fills mDisabledMoreTags from account, config and resource
 * checks, and then addItems turns the styles named in more_item_style_order into MoreItem rows.
 * Rows whose tag is in that set are skipped, as are rows missing from the config allow-list when
 * one is set. onResume re-checks the impact item and rebuilds the list. MoreAdapter draws each row
 * and its section header and dividers, and sends taps to showActivity or showFragment.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.configuration.MoreMenuConfig;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MoreFragment extends DwFragment 
{
	public static final String TAG = "MoreFragment";

	public HashSet<String> mDisabledMoreTags;
	public HashSet<String> mAllowedTags = null;
	/**
	 * Static and shared by every instance; recomputed each time disableMoreTags runs.
	 */
	public static Boolean mNoOtherDriverInPolicy;

	/**
	 * Divisor for the "crash now" menu item; both menu callbacks set it to 0 so that item's
	 * division throws ArithmeticException.
	 */
	public int crashDivisor=1;

	public class MoreItem {
		public final String tag;
		public final String text;
		public final String section;
		public final int iconResId;
		
		public MoreItem(String tag, String text, String section, int iconResId)
		{
			this.tag = tag;
			this.text = text;
			this.section = section;
			this.iconResId = iconResId;
		}
		
		/**
		 * Reads strings through the fragment's getString, so it must only be called while the
		 * fragment is attached; a section id of 0 yields a null section, meaning "no header".
		 */
		public MoreItem(String tag, int textResId, int sectionResId, int iconResId) {
			this.tag = tag;
			this.text = getString(textResId);
			this.section = (sectionResId==0)?null:getString(sectionResId);
			this.iconResId = iconResId;
		}
	}
	
	public MoreFragment()
	{
		super();
	}
	
	public static MoreFragment newInstance()
	{
		MoreFragment more = new MoreFragment();
		return more;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_more;
		mTitleResId = R.string.menu_more;
		mDisabledMoreTags = new HashSet<>();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		CLog.v(TAG, "onCreateOptionsMenu");
		CLog.v(super.TAG, "onCreateOptionsMenu");
		// Clearing first keeps repeated calls from stacking duplicate inflated items.
		menu.clear();
		if (shouldShowOptionsMenu()) {
			CLog.v(TAG, "Showing manual record");
			inflater.inflate(R.menu.menu_manual_record, menu);
			if(mActivity.getSharedPreferences().getBoolean("PREF_FAST_ANALYTIC_REPORTING", false)){
                // Assumes the realtime analytics toggle is the last item of menu_manual_record, so
                // it is the last item in the menu at this point.
                menu.getItem(menu.size()-1).setChecked(true);
            }
		} else {
			CLog.v(TAG, "Not showing manual record");
		}
		crashDivisor = 0;

		inflater.inflate(R.menu.menu_upload_device_logs, menu);
	}
	
	private boolean shouldShowOptionsMenu() {
		// Precedence: an explicit remote config value wins, then a non-release configuration, and
		// the resource default is used only when neither is available.
		Boolean showMenuConfig = ConfigUtils.isConfigEnabled( getContext(), getResources().getString( R.string.mobile_config_key_diagnostics_menu ) );
		if ( showMenuConfig != null ) {
			return showMenuConfig;
		}
		if ( mConfig != null ) {
			return !mConfig.isReleaseMode();
		}
		return getResources().getBoolean( R.bool.shouldShowDiagnosticsMenuDefault );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_manual_record) {
			mActivity.showFragment("ManualRecordFragment");
			return true;
		}
		else if(id==R.id.menu_realtime_analytics){
            item.setChecked(!item.isChecked());
            // The new checked state is persisted so that onCreateOptionsMenu can restore the check
            // mark later.
            putSharedPreference("PREF_FAST_ANALYTIC_REPORTING", item.isChecked(), TAG);

            if(item.isChecked()){
                // A 1-second local dispatch period sends analytics almost at once, while 30
                // seconds batches them.
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(1);
            }else{
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(30);

            }
        }
		else if (id == R.id.menu_enable_debug_log) {
			boolean isVerbose = getModel().getConfiguration().isLogcatVerbose();
			getModel().getConfiguration().enableVerboseLogcat(!isVerbose);
			toast(TAG, isVerbose?"Disabled verbose logging":"Enabled verbose logging", Toast.LENGTH_LONG);
		}
		else if (id == R.id.menu_upload_device_logs) {
			getModel().getServiceManager().uploadDeviceLogs();
		}
		else if (id == R.id.menu_enable_toasts) {
			boolean canShow = getModel().getConfiguration().canShowToasts();
			getModel().getConfiguration().enableToasts(!canShow);
			toast(TAG, canShow?"Disabled toasts":"Enabled toasts", Toast.LENGTH_LONG);
		}
		else if (id == R.id.menu_reset_sequences) {
			// for ease of debugging, reset the sequence numbers for uploading drives
			SharedPreferences.Editor editor = Sp.get().edit();
			editor.putInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0);
			editor.putInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0);
			editor.apply();
			CLog.i(TAG, "reset sequences");
		}
		else if (id == R.id.menu_shared_preferences) {
			mActivity.showFragment("SharedPreferencesFragment");
			return true;
		}
		else if (id == R.id.menu_fetch_config) {
			AppConfiguration.fetchConfiguration(getContext(), false, false);
		}
		else if (id == R.id.menu_crash_now) {
			CLog.e(TAG, "Crashed app "+(1/crashDivisor), null);
		}
		item.getItemId();
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The disabled set must be built before addItems, which reads it; addItems uses whatever
		// mAllowedTags holds when it runs.
		disableMoreTags();
		subscribeToConfig( MoreMenuConfig.class, (MoreMenuConfig config) -> mAllowedTags = config.getItemSet() );
		addItems();
	}
	
	public void addItems() {
		
		// resolve the style of each item; the item attributes are defined by styles
		String[] iconArray = getResources().getStringArray( R.array.more_item_style_order );
        // getIdentifier returns 0 when a name has no matching style in this package.
        int[] styleId = new int[iconArray.length];
        for (int i = 0; i < iconArray.length; i++) {
            styleId[i] = getResources().getIdentifier(iconArray[i], "style", getContext().getPackageName());            
        }

		List<MoreItem> items = new ArrayList<>();
		int lastSection = 0;
        for(int iconId : styleId) {
    		TypedArray typedArray = null;
    		try {
	        	typedArray = getContext().getTheme()
	        			.obtainStyledAttributes(iconId, R.styleable.MoreItemAttribute);
                String tag = typedArray.getString(2);
	        	// Disabled tags are always dropped; the config allow-list, when present, can only
	        	// narrow the rest further.
	        	if(mDisabledMoreTags.contains(tag)) {
	        		// The continue still runs the finally block, so the TypedArray is recycled.
	        		continue;
	        	} else if (mAllowedTags!=null) {
					if (!mAllowedTags.contains(tag)) {
						continue;
					}
                }
	        	int imageId = getIconForStyle(iconId, typedArray);   
	        	int titleResId = typedArray.getResourceId(3, 0);
	        	int sectionResId = typedArray.getResourceId(0, 0);
	        	if ("VehiclesFragment".equals(tag)) {
	        		boolean v1 = getResources().getBoolean( R.bool.useTagLinkingV1 );
					if ( v1 ) {
						tag = VehiclesV1Fragment.TAG;
					}
				}
	        	// only the first item of a section shows the section name
	        	MoreItem item = new MoreItem(tag, titleResId,
	        			sectionResId!=lastSection?sectionResId:0,
	        			imageId);
	        	items.add(item);	        	
	        	lastSection = sectionResId;
    		} finally {
    			if (typedArray!=null) {
    				typedArray.recycle();    				
    			}
    		}
		}

		setAdapter(items);
    }
	
	public void setAdapter(List<MoreItem> items) {
		ListView lv = mFragmentView.findViewById(R.id.more_list);
		lv.setAdapter(new MoreAdapter(mActivity, R.layout.more_item, items));
		// Called after every adapter change, so each rebuild gets the footer hook again.
		setFooterIfRequired(lv);
	}

	public void setFooterIfRequired(ListView lv) {
		// override me to set the footer of the listview
	}

	public void allowMoreItemTag(String tag) {
		mDisabledMoreTags.remove(tag);
	}
	public void disableMoreItemTag(String tag) {
		mDisabledMoreTags.add(tag);
	}
	
    // override me to set which fragments are enabled for this fragment
	public void disableMoreTags()
	{
		// Clearing makes each call a full recomputation, so a tag disabled earlier reappears once
		// its condition no longer holds.
		mDisabledMoreTags.clear();
		if (!shouldShowImpactMenuOption()) {
			disableMoreItemTag(ImpactActivity.TAG);
		}
		if (isTwScoringUser()) {
			disableMoreItemTag("StreaksFragment");
		}
		if(!getResources().getBoolean(R.bool.enableAddFriends)){
			disableMoreItemTag("InviteFriendsFragment");
		}

		if ( !mModel.getAccountManager().isTagUser() ) {
			disableMoreItemTag( "VehiclesFragment" );
			disableMoreItemTag( "TagStatementFragment" );
		}

		if (shouldDisableTagStatement()) {
			disableMoreItemTag("TagStatementFragment");
		}

		RewardsHelper.init(getModel());
		if(!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards)) || RewardsHelper.settings()==null){
			disableMoreItemTag("RewardsFragment");
		}
		// With sharing off, both family items are hidden; with sharing on, only one shows:
		// management if a family group exists, otherwise the decision screen.
		if(!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_group_sharing))) {
			disableMoreItemTag("FamilyDecisionFragment");
			disableMoreItemTag("FamilyManagementFragment");
		} else if(GroupManager.get().getFamilyGroup()==null) {
			disableMoreItemTag("FamilyManagementFragment");
		} else {
			disableMoreItemTag("FamilyDecisionFragment");
		}
		if(!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights))) {
			disableMoreItemTag("PersonalInsightsFragment");
		}
		if (mActivity!=null && !ConfigUtils.isDistractionContentEnabled(mActivity)) {
			disableMoreItemTag("DistractionSummaryFragment");
		}

		// When the resource flag allows it, the item is hidden only if the policy has no connected
		// and no non-connected drivers.
		if (mActivity != null && !getResources().getBoolean(R.bool.isInviteDriversEnabled)) {
			disableMoreItemTag("InviteDriversFragment");
		} else {
			mNoOtherDriverInPolicy = noOtherDriversInPolicy();
			if(mNoOtherDriverInPolicy) {
				disableMoreItemTag("InviteDriversFragment");
			}
		}
	}

	private boolean shouldDisableTagStatement() {
		// disable tag statement unless the show statement config is enabled
		if ( mActivity == null ) {
			// Without an activity the config cannot be read, so the statement stays hidden.
			return true;
		}
		String showTagStatementKey = mActivity.getString( R.string.mobile_config_key_show_tag_statement );
		Boolean showTagStatement = ConfigUtils.isConfigEnabled( mActivity, showTagStatementKey, R.bool.show_tag_statement );
		// A missing config value counts as disabled.
		return showTagStatement==null || !showTagStatement;
	}

	private boolean noOtherDriversInPolicy() {
		DwApp app = mActivity;
		// With no activity this returns false, which keeps the invite item visible.
		return app != null && app.getConnectedDrivers().isEmpty()
				&& app.getNonConnectedDrivers().isEmpty();
	}

	private ImpactManager getImpactManager() {
        return mActivity==null?null:ImpactManager.getInstance(mActivity.getApplicationContext());
	}

	private boolean shouldShowImpactMenuOption() {
		boolean isEnabled = isImpactEnabled();
		boolean isMenuEnabled = isImpactMenuEnabled();
		boolean hasImpacts = hasImpactToDisplay();
		// All three impact checks must pass; any of them returns false when there is no activity.
		return isEnabled && isMenuEnabled && hasImpacts;
	}

	public boolean isImpactEnabled() {
        ImpactManager impactManager = getImpactManager();
		return impactManager==null?false:impactManager.isDetectionEnabled();
	}

	public boolean isImpactMenuEnabled() {
	    ImpactManager impactManager = getImpactManager();
		return impactManager==null?false:impactManager.isImpactMenuEnabled();
	}

	public boolean hasImpactToDisplay() {
      ImpactManager impactManager = getImpactManager();
		return impactManager==null?false:impactManager.hasRetryImpact();
	}

	public boolean isTwScoringUser() {
		return mModel.getAccountManager().isTwScoring();
	}

	public int getIconForStyle(int iconId, TypedArray typedArray) {
		// The icon comes from attribute index 1, defaulting to 0 when it is unset.
		return typedArray.getResourceId(1,
				0);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem( R.id.menu_upload_device_logs );
		if ( item!=null ) {
			// The upload-logs item is changed only when diagnostics are shown and a configuration
			// exists; it is then hidden in release mode and otherwise left as inflated.
			if ( shouldShowOptionsMenu() && mConfig != null ) {
				item.setVisible( !mConfig.isReleaseMode() );
			}
		}
		crashDivisor = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Impact data can change while the screen is hidden, so the list is rebuilt on each
		// resume.
		checkForImpact();
	}

	private void checkForImpact() {
		// Updates only the impact tag; the other disable decisions from onActivityCreated remain
		// in place.
		if ( shouldShowImpactMenuOption() ) {
			allowMoreItemTag( ImpactActivity.TAG );
		} else {
			disableMoreItemTag( ImpactActivity.TAG );
		}
		addItems();
	}

	public class MoreAdapter extends ArrayAdapter<MoreItem> {
	  public Context context;

	  public MoreAdapter(Context context, int resource, List<MoreItem> objects) {
		  super(context, resource, objects);
	    this.context = context;
	  }

	  private void applyStartMargin(View view) {
		  LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
	      if(layoutParams!=null){
	        // Sets leftMargin only when the view's params are LinearLayout params; a null value
	        // leaves the view untouched.
	        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.more_divider_start_margin);
	        view.setLayoutParams(layoutParams);
      }

   }

	  private boolean isActivityTag(String tag){
	  	return tag.equalsIgnoreCase(ImpactActivity.TAG);
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  boolean isRedesignEnabled = context.getResources().getBoolean(R.bool.isNewDesignEnabled);
		  MoreItem item = getItem(position);
		  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call and convertView is not reused.
	    View rowView = inflater.inflate(R.layout.more_item, parent, false);
	    TextView textView = rowView.findViewById(R.id.row_name);
	    ImageView imageView = (ImageView)rowView.findViewById(R.id.row_icon);
	    View topDivider = rowView.findViewById(R.id.divider_top);
	    View bottomDivider = rowView.findViewById(R.id.divider_bottom);
	    View moreLayout = rowView.findViewById(R.id.more_layout);
		TextView sectionName = rowView.findViewById(R.id.section_name);
		textView.setText(item.text);
	    imageView.setImageResource(item.iconResId);
	    String sectionText = item.section;
	    // A row without a section continues the section above it.
	    if (sectionText==null) {
			sectionName.setVisibility(View.GONE);

	    	topDivider.setVisibility(View.GONE);
	    	if(isRedesignEnabled) {
	    		bottomDivider.setVisibility(View.GONE);
	    		// Under the redesign, the last row of a group gets the bottom divider and a white
	    		// background: either it is the final item, or the next item starts a section. The
	    		// count check comes first so getItem(position+1) is never read past the end.
	    		if(getCount()==(position+1) || getItem(position+1).section!=null){
	    			bottomDivider.setVisibility(View.VISIBLE);
	    			moreLayout.setBackgroundResource(R.color.white);
	    		} else{
	    			bottomDivider.setVisibility(View.GONE);
	    			moreLayout.setBackgroundResource(R.drawable.border_set);
	    		}
			}
		} else {
    		sectionName.setText(sectionText);
    		sectionName.setVisibility(View.VISIBLE);
    		// A header row gets the border background; its top divider shows when the section
    		// holds only this one item.
    		if(isRedesignEnabled) {
	    		bottomDivider.setVisibility(View.GONE);
		        moreLayout.setBackgroundResource(R.drawable.border_set);
	    		if(topDivider!=null){
	    			if(getCount() == (position+1) || getItem(position+1).section!=null){
	    			    topDivider.setVisibility(View.VISIBLE);
    				}else{
	    			    bottomDivider.setVisibility(View.GONE);
					}
    			}
    		}
    	}
	    rowView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// An empty tag makes the row inert; ImpactActivity's tag, matched ignoring case,
	        	// opens an activity, and every other tag names a fragment.
	        	if(!item.tag.isEmpty()){
					if(isActivityTag(item.tag)){
						showActivity(item.tag);
					}else{
						showFragment(item.tag);
					}
				}
	        }
	    });
	    
	    return rowView;
	  }
	}

	public void showActivity(String tag) {
        // Only ImpactActivity's tag starts anything here; any other tag does nothing.
        if(tag.equalsIgnoreCase(ImpactActivity.TAG)){
            Intent impactActivity = new Intent(mActivity,ImpactActivity.class);
			impactActivity.putExtra("FROM_MORE_MENU", true);
			startActivity(impactActivity);
        }
	}

	public void showFragment(String tag) {
		// Only the invite screen receives arguments, a flag telling it the More menu opened it.
		if(tag.equals("InviteDriversFragment")){
			Bundle args = new Bundle();
			args.putBoolean("IS_ROUT_FROM_MORE_MENU",true);
			mActivity.showFragment( tag, args);
		} else {
			mActivity.showFragment( tag);
		}
	}
}
