/*
 * Pairs a metric type with an event count. toString renders both and throws NullPointerException
 * if the metric type is null.
 */
package com.talvario.drivewell.managers.models;

import com.talvario.drivewell.managers.MetricType;

import app.helpers.Helpers;

public class SummaryEvent {

    public MetricType metricType;
    public int count;

    public SummaryEvent(MetricType metricType, int count) {
        this.metricType = metricType;
        this.count = count;
    }

    public int count() {
        return this.count;
    }

    public MetricType metricType() {
        return this.metricType;
    }

    @Override
    public String toString() {
        return Helpers.newBuilder("SummaryEvent: metricType=").append(metricType.toString()).append(", count=").append(count).toString();
    }
}
