/*
 * Trims and searches a vehicle's driving plans by comparing each plan's start and end dates with
 * the current time, using Joda-Time. One helper drops plans that have not started yet from the
 * list it is given, and another returns a copy of the plan whose date range contains now.
 */
package com.talvario.drivewell.managers;

import com.talvario.drivewell.managers.models.VehicleDrivingPlan;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class DrivingPlansUtil {

    /**
     * Removes the plan through the caller's iterator when it starts in the current month or a
     * later month, and then returns false. It returns true when the plan started in an earlier
     * month of this year or in an earlier year.
     */
    private boolean filteredDrivingPlansDriveWellHistory(Iterator<VehicleDrivingPlan> iterator, VehicleDrivingPlan plan) {

        DateTime eventTime = new DateTime(plan.startDate);
        DateTime todayTime = new DateTime();

        if (eventTime.getYear() > todayTime.getYear()) {
            iterator.remove();
        } else if (eventTime.getYear() == todayTime.getYear() && eventTime.getMonthOfYear() >= todayTime.getMonthOfYear()) {
            iterator.remove();
        } else if (eventTime.getYear() == todayTime.getYear() && eventTime.getMonthOfYear() < todayTime.getMonthOfYear()) {
            return true;
        } else if (eventTime.getYear() < todayTime.getYear()) {
            return true;
        }
        return false;
    }

    /**
     * Changes the given list in place and returns that same list. Walking from the front, it
     * removes plans whose start is after now. It stops at the first plan that is in progress,
     * removing that plan too when removePastHistory is set, or at the first plan that has already
     * ended, so plans after that point are never examined. Example: for a list of a future plan, a
     * current plan and a past plan with removePastHistory true, only the past plan is left.
     */
    public static List<VehicleDrivingPlan> filterDrivingPlansHistory(List<VehicleDrivingPlan> vehicleDrivingPlans, boolean removePastHistory) {
        Iterator<VehicleDrivingPlan> iterator = vehicleDrivingPlans.iterator();
        DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
        DateTime startDate;
        DateTime endDate;
        DateTime today = new DateTime();
        while (iterator.hasNext()) {
            VehicleDrivingPlan plan = iterator.next();
            startDate = new DateTime(plan.startDate);
            endDate = new DateTime(plan.endDate);
            // Every plan falls into one of the three branches: it starts after now, it starts by
            // now and ends at or after now, or it ended before now.
            if (dateTimeComparator.compare(today, startDate) < 0) {
                // should remove
                iterator.remove();
            } else if (dateTimeComparator.compare(startDate, today) <= 0 &&
                    dateTimeComparator.compare(today, endDate) <= 0) {
                // in progress
                if (removePastHistory) {
                    iterator.remove();
                }
                break;
            } else if (dateTimeComparator.compare(endDate, today) < 0) {
                // keep the past
                break;
            }

        }
        return vehicleDrivingPlans;
    }

    public static VehicleDrivingPlan getCurrentDrivingPlan(List<VehicleDrivingPlan> vehicleDrivingPlans) {
        DateTime todayTime = new DateTime();
        DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
        // Both bounds are inclusive, and the first matching plan in list order wins.
        for (VehicleDrivingPlan plan: vehicleDrivingPlans){
            DateTime startDate = new DateTime(plan.startDate);
            DateTime endDate = new DateTime(plan.endDate);
            if(dateTimeComparator.compare(startDate,todayTime) <= 0
            && dateTimeComparator.compare(todayTime,endDate) <= 0) {
                // The match is returned through the copy constructor, so the caller gets a new
                // object rather than the list element itself.
                return new VehicleDrivingPlan(plan);
            }
        }
        // Also returned when the list is empty.
        return null;
    }
}
