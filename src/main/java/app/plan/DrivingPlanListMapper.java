package app.plan;

import com.talvario.drivewell.cards.SelectDrivingPlanFragment;

import io.reactivex.functions.Function;

import java.util.List;

/** Function that hands a list of driving plans to SelectDrivingPlanFragment and passes it through. */
public final class DrivingPlanListMapper implements Function<List, List> {
    public static final DrivingPlanListMapper INSTANCE = new DrivingPlanListMapper();

    private DrivingPlanListMapper() {
    }

    /**
     * Returns the very list instance received, so any change sortPlansByDistance makes to it is
     * visible to downstream.
     */
    @Override
    public List apply(List list) {
        SelectDrivingPlanFragment.sortPlansByDistance(list);
        return list;
    }
}
