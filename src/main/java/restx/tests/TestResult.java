/*
 * Pairs a run's summary with the text written for each step. The pair is looked up by the summary
 * key.
 */
package restx.tests;

public class TestResult {
    public final TestResultSummary summary;
    public final String output;

    public TestResult(TestResultSummary summary, String output) {
        this.summary = summary;
        this.output = output;
    }
}
