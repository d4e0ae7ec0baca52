package com.talvario.drivewell.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;

/**
 * Each dashboard card is managed by an instance of this class.
 */
public abstract class DashboardCardManager {    
    public ViewGroup mParentlayout;
    public DwApp mActivity;
    public Model mModel;
    public LayoutInflater mInflater;
    public int mTopLayoutResourceId = 0;
    public boolean mIsInDashboard = false;
    public MarketingMaterialsManager mMarketing;
    public View mCardView;
    public Delay mDelay = Delay.OK;
    public DashboardFragment mDashboard;
    public boolean mEnabledP = true;
    public boolean mIsTopCard = false;
    public boolean mIsResumed = false;

    /**
     * Stores the layout resource that is inflated as this card's view.
     */
    public DashboardCardManager(int topLayoutId) {
        mTopLayoutResourceId = topLayoutId;
    }
    
    /**
     * Enables or disables this card, showing or hiding it if it is already in the dashboard.
     */
    public synchronized void setEnable(boolean enable) {
        mEnabledP = enable;
        if (isInDashboard()) {
            if (enable) show();
            else hide(true);
        }
    }
    
    public boolean isEnabled() {
        return mEnabledP;
    }
    
    /**
     * Called when the dashboard is first created. Stores the host references and creates
     * the view for this card's content.
     */
    public View onActivityCreated(DashboardFragment host, ViewGroup parentLayout) {
        mDashboard = host;
        mModel = mDashboard.getModel();
        mParentlayout = parentLayout;
        mActivity = (DwApp)mDashboard.getActivity();
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMarketing = MarketingMaterialsManager.get(mActivity);
        return createView();
    }
    
    /**
     * Registers this card on the bus for each resume. Calls must alternate with onDashboardPaused
     * so that every registration is matched by an unregister.
     */
    public void onDashboardResumed() {
        mDelay = mDashboard.getDelay();
        mIsResumed = true;
        BusProvider.bus.register(this);
    }
    
    public void onDashboardPaused() {
        mIsResumed = false;
        BusProvider.bus.unregister(this);
    }
    
    private void checkViewState() {
        // show and hide are valid only after createView has set mCardView.
        if (mCardView == null) throw new IllegalStateException("Card view is undefined");
    }
    
    /**
     * Create the view shown in the content of this card. By default, this creates a view from
     * the layout resource Id passed via the constructor.
     * 
     * You must call super.createView() before manipulating this.mCardView in the override.
     */
    public View createView() {
        // Inflated with attachToRoot false, so the caller adds the returned view to a parent.
        mIsInDashboard = true;
        mCardView = mInflater.inflate(mTopLayoutResourceId, mParentlayout, false);
        return mCardView;
    }
    
    public View getCardView() {
        return mCardView;
    }
    
    public View getView() {
        return mCardView;
    }
    
    public boolean isInDashboard() {
        return mIsInDashboard;
    }
    
    /**
     * A card counts as present only if its view was created and it is enabled.
     */
    public boolean isPresent() {
        return isInDashboard() && mEnabledP;
    }
    
    public void show() {
        checkViewState();
        mCardView.setVisibility(View.VISIBLE);
    }
    
    public void hide(boolean isGone) {
        checkViewState();
        if (isGone) mCardView.setVisibility(View.GONE);
        else mCardView.setVisibility(View.INVISIBLE);
    }

    
    /**
     * Returns the underlying DwApp
     */
    public DwApp getActivity() {
        return mActivity;
    }

    public boolean isTopCard() {
        return mIsTopCard;
    }
    
    /**
     * Both default to -1 (View.NO_ID). The combo card's lookup then finds nothing and skips that
     * adjustment.
     */
    public int headerResourceId() {
        return -1;
    }
    
    public int bottomMarginElementResourceId() {
        return -1;
    }
}
