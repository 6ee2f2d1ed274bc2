/*
 * Models a spec file: a title and ordered steps, each with a request line, an optional JSON body,
 * an expected status and an optional expected body.
 */
package restx.specs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class RestxSpec {
    public String title;
    public List<Step> wts = new ArrayList<>();

    public static class Step {
        public String when;
        public JsonNode body;
        public int then;
        public JsonNode expect;

        public String[] request() {
            // For "DELETE /sessions/current" this gives ["DELETE", "/sessions/current"]. The limit
            // of 2 keeps any later spaces inside the path part.
            return when.trim().split("\\s+", 2);
        }
    }
}
