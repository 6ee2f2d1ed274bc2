/*
 * Describes one spec run: a random key, the spec id as name, the outcome, the duration in
 * milliseconds and the start time.
 */
package restx.tests;

import java.util.Date;

public class TestResultSummary {
    public enum Status {
        /**
         * SUCCESS means every step passed, FAILURE means a status or body mismatch, and ERROR
         * means the spec could not be run.
         */
        SUCCESS, FAILURE, ERROR
    }

    public final String key;
    public final String name;
    public final Status status;
    public final long testDuration;
    public final Date testTime;

    public TestResultSummary(String key, String name, Status status, long testDuration, Date testTime) {
        this.key = key;
        this.name = name;
        this.status = status;
        this.testDuration = testDuration;
        this.testTime = testTime;
    }
}
