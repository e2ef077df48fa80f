/*
 * Immutable AutoValue type holding a job policy, an interval in milliseconds and constraints.
 */
package com.ua.selvirex.wearcamera;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ScheduleConfig {

    public abstract JobType getPolicy();

    public abstract long getIntervalMillis();

    public abstract Constraints getConstraints();
}
