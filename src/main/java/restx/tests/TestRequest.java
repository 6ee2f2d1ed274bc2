/*
 * Holds one spec-run request: its key, the target spec id or "*", its status and the time it was
 * requested.
 */
package restx.tests;

import java.util.Date;

public class TestRequest {
    public enum Status {
        QUEUED, RUNNING, DONE
    }

    public String key;
    public String test;
    public Status status;
    public Date requestTime;
}
