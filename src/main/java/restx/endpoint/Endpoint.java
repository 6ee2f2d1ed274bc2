/*
 * Compiles a path pattern with {name} placeholders into a regex and matches requests against it.
 * Each placeholder becomes a group that captures one non-empty segment without slashes, and
 * literal text is quoted so characters such as '.' match literally. match needs an equal method
 * and a full-path match, then pairs the group values with the placeholder names in order.
 */
package restx.endpoint;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import restx.RestxRequestMatch;

public class Endpoint {
    /**
     * Placeholder names may not contain '}' or '/'.
     */
    private static final Pattern PARAM = Pattern.compile("\\{([^}/]+)\\}");

    private final String method;
    private final String pathPattern;
    private final Pattern regex;
    private final List<String> paramNames = new ArrayList<>();

    private Endpoint(String method, String pathPattern) {
        this.method = method;
        this.pathPattern = pathPattern;
        StringBuilder regex = new StringBuilder();
        Matcher param = PARAM.matcher(pathPattern);
        int last = 0;
        while (param.find()) {
            // E.g. '/users/{id}/x' becomes quoted '/users/', then ([^/]+), then quoted '/x', so
            // '/users/42/x' captures id=42.
            regex.append(Pattern.quote(pathPattern.substring(last, param.start()))).append("([^/]+)");
            paramNames.add(param.group(1));
            last = param.end();
        }
        this.regex = Pattern.compile(regex.append(Pattern.quote(pathPattern.substring(last))).toString());
    }

    public static Endpoint of(String method, String pathPattern) {
        return new Endpoint(method, pathPattern);
    }

    public Optional<RestxRequestMatch> match(String method, String path) {
        Matcher matcher = regex.matcher(path);
        // The method comparison is case-sensitive.
        if (!this.method.equals(method) || !matcher.matches()) {
            return Optional.absent();
        }
        ImmutableMap.Builder<String, String> params = ImmutableMap.builder();
        // Group i+1 belongs to paramNames[i] because quoting adds no groups; a pattern that
        // repeats a name makes the Guava builder throw IllegalArgumentException.
        for (int i = 0; i < paramNames.size(); i++) {
            params.put(paramNames.get(i), matcher.group(i + 1));
        }
        return Optional.of(new RestxRequestMatch(params.build()));
    }

    @Override
    public String toString() {
        return method + " " + pathPattern;
    }
}
