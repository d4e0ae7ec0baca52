/*
 * Lists score-history trends. Each onResume logs the screen and asks PassThroughManager for the
 * TRENDS endpoint, passing an RxJava Observer. onNext hands the response to
 * onScoreHistoryResponse, and onError shows a network-error toast. onScoreHistoryResponse shows a
 * "no trends" toast unless some history has more than one data point. Otherwise it orders and
 * filters the histories with filterScores and sets a new TrendsAdapter on the list view found in
 * onActivityCreated.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.ScoreHistory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrendsFragment extends DwFragment {

  public static final String TAG = "TrendsFragment";
  public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TRENDS;

  public TrendsAdapter mAdapter;

  public ListView mTrendsList;

  /**
   * Allowed trend names come from the config list, or from the trend_order resource when the
   * config list is empty; if both are empty, the input is returned unfiltered. For each allowed
   * name, in order, the first history whose handle matches Utils.getTrendsHandle(name), ignoring
   * case, is appended. The output therefore follows config order and drops histories that no name
   * selects. A name listed twice adds its history twice.
   */
  private ArrayList<ScoreHistory> filterScores(ArrayList<ScoreHistory> scores) {
    List<String> trends_allowed = ConfigUtils.getSingleKeyList(mActivity.getApplicationContext(), String.class, R.string.mobile_config_key_trends_chart_order, R.string.mobile_sub_config_trends);
    List<String> default_trend = Arrays.asList(mActivity.getResources().getStringArray(R.array.trend_order));

    final List<String> allowed_values = new ArrayList<>();
    if (trends_allowed.size() > 0) {
      allowed_values.addAll(trends_allowed);
    } else {
      if (default_trend.size() > 0) {
        allowed_values.addAll(default_trend);
      } else {
        return scores;
      }
    }

    ArrayList<ScoreHistory> result = new ArrayList<>(allowed_values.size());
    for (String s : allowed_values) {
      for (ScoreHistory sh : scores) {
        String trends_handle = Utils.getTrendsHandle(s); // handles mapping of tag config value to trend value / type
        if (sh.handle.name().equalsIgnoreCase(trends_handle)) {
          // OVERALL is inserted at index 0, so it comes first wherever its name sits in the list.
          // For example, names that map to X and then OVERALL give OVERALL, X.
          if (sh.handle == ScoreHistory.Handle.OVERALL) {
            result.add(0, sh);
          } else {
            result.add(sh);
          }
          // The search stops at the first match, so duplicate handles in the response contribute
          // one entry per name.
          break;
        }
      }
    }
    return result;
  }


  private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
    return new Observer<GetScoreHistoryResponse>() {

      @Override
      public void onSubscribe(Disposable disposable) {

      }

      @Override
      public void onNext(GetScoreHistoryResponse getScoreHistoryResponse) {
        onScoreHistoryResponse(getScoreHistoryResponse);
      }

      @Override
      public void onError(Throwable e) {
        // A failure only logs and toasts, and the list keeps whatever adapter it already had.
        CLog.d(TAG, "trends request failed: " + e);
        mActivity.toast(TAG, mActivity.getString(R.string.network_error_body), Toast.LENGTH_SHORT);
      }

      @Override
      public void onComplete() {

      }
    };
  }

  public static TrendsFragment newInstance() {
    TrendsFragment f = new TrendsFragment();
    return f;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mTrendsList = (ListView) mFragmentView.findViewById(R.id.trends_list);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayoutResId = R.layout.fragment_trends;
    mTitleResId = R.string.menu_trends;
  }

  @Override
  public void onPause() {
    super.onPause();
    analyticsLogger.logAnalytics(SCREEN, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    analyticsLogger.logAnalytics(SCREEN, true);
    // Every resume makes a new request with a new observer.
    PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
  }

  public void onScoreHistoryResponse(final GetScoreHistoryResponse getScoreHistoryResponse) {
    CLog.d(TAG, "onScoreHistoryResponse: " + getScoreHistoryResponse.scores);
    boolean foundData = false;

    // A history counts only with at least two data points, so a response whose histories each hold
    // a single point still ends in the no-trends toast. The check runs on the unfiltered list, so
    // data in a history that filterScores later drops still counts.
    for (ScoreHistory sh : getScoreHistoryResponse.scores) {
      if (sh.data != null && sh.data.size() > 1) {
        foundData = true;
        break;
      }
    }

    if (!foundData) {
      // Returning here leaves any earlier adapter on the list.
      mActivity.toast(TAG, getString(R.string.dash_no_trends), Toast.LENGTH_SHORT);
      return;
    }

    // mTrendsList must already have been set in onActivityCreated.
    mAdapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, filterScores(getScoreHistoryResponse.scores), false);
    mTrendsList.setAdapter(mAdapter);
  }

}
