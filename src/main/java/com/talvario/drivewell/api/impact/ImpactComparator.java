/*
 * Orders impacts by higher intensity first, then later timestamp first; impacts with a parseable
 * timestamp come before those without one.
 */
package com.talvario.drivewell.api.impact;

import java.util.Comparator;

import org.joda.time.DateTime;

public class ImpactComparator implements Comparator<Impact> {
    @Override
    public int compare(Impact impactA, Impact impactB) {

        if(impactA.getIntensity()>impactB.getIntensity()){
            return -1;
        }

        if(impactB.getIntensity()>impactA.getIntensity()){
            return 1;
        }

        DateTime aDate = impactA.getTimeStampAsDateTime();
        DateTime bDate = impactB.getTimeStampAsDateTime();

        if(aDate==null && bDate==null){
            return 0;
        }

        // For example, if aDate is set and bDate is null, this returns -1 and A sorts first.
        if(aDate!=null && (bDate==null || aDate.isAfter(bDate))){
            return -1;
        }

        //either only bDate is set, or aDate is not after bDate

        if(aDate!=null && !bDate.isAfter(aDate)){
            // Reached only when both dates are set and equal.
            return 0;
        }
        else {
            // Here only bDate is set, or B is later, so B sorts first.
            return 1;
        }
    }
}
