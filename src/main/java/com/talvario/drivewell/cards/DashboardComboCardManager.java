/*
 * Hosts two other card managers inside one combined card layout. onActivityCreated first hands the
 * host fragment and parent layout to both child managers. It then runs the base setup, whose
 * createView calls this class's override. That override inflates the combo layout and lets each
 * child build its own view. Each child view is added into its container, and the layout is
 * adjusted at the seam: card one's bottom margin is cleared and card two's header is hidden.
 */
package com.talvario.drivewell.cards;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;

/**
 * Enables two dash card managers to be displayed in one card.
 */

public class DashboardComboCardManager extends DashboardCardManager {

    public DashboardCardManager cardOneManager;
    public DashboardCardManager cardTwoManager;

    public DashboardComboCardManager(int topLayoutId) {
        super(topLayoutId);
    }

    public DashboardComboCardManager(DashboardCardManager cardOne, DashboardCardManager cardTwo) {
        super(R.layout.dash_combo_card);
        cardOneManager = cardOne;
        cardTwoManager = cardTwo;
    }

    /**
     * The margin is changed only after the next global layout pass, when the sub-view's layout
     * params are in place. The params must be LinearLayout params, or the cast fails.
     */
    private void hideBottomMargin(ViewGroup bottomView) {
        final View subView = bottomView.findViewById(cardOneManager.bottomMarginElementResourceId());
        if (subView != null) {
            final ViewTreeObserver observer = subView.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once, so the margin is zeroed only on the
                    // first layout pass and not again on later ones.
                    subView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)subView.getLayoutParams();
                    if (params != null) {
                        params.bottomMargin = 0;
                        subView.setLayoutParams(params);
                    }
                }
            };
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void hideHeader(ViewGroup headerView) {
        View subView = headerView.findViewById(cardTwoManager.headerResourceId());
        if (subView != null) {
            subView.setVisibility(View.GONE);
        }
    }

    /**
     * Child views are built here, so both child managers must already have their activity,
     * inflater and parent set by onActivityCreated.
     */
    private void setupViews() {
        View cardOneView = cardOneManager.createView();
        View cardTwoView = cardTwoManager.createView();
        LinearLayout cardOneParent = (LinearLayout) mCardView.findViewById(R.id.card_one_content);
        if (cardOneParent != null) {
            cardOneParent.addView(cardOneView);
        }

        LinearLayout cardTwoParent = (LinearLayout) mCardView.findViewById(R.id.card_two_content);
        if (cardTwoParent != null) {
            cardTwoParent.addView(cardTwoView);
        }

        hideBottomMargin(cardOneParent);
        hideHeader(cardTwoParent);
    }

    @Override
    public View createView() {
        super.createView();
        setupViews();
        return mCardView;
    }

    /**
     * The children are initialised before super, because super's call to createView reaches
     * setupViews. That in turn calls each child's createView, which needs the child's inflater.
     */
    @Override
    public View onActivityCreated(DashboardFragment host, ViewGroup parentLayout) {
        cardOneManager.onActivityCreated(host, parentLayout);
        cardTwoManager.onActivityCreated(host, parentLayout);
        return super.onActivityCreated(host, parentLayout);
    }

}
