/*
 * Looks up recorded RestxSpec scenarios in a repository, either one by id or as the ids of every
 * spec that has a step whose request matches an optional HTTP method and an optional path
 * template.
 */
package restx.apidocs;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import restx.endpoint.Endpoint;
import restx.specs.RestxSpec;
import restx.specs.RestxSpecRepository;

public class SpecsResource {
    private final RestxSpecRepository repository;

    public SpecsResource(RestxSpecRepository repository) {
        this.repository = repository;
    }

    public Iterable<String> findSpecsForOperation(Optional<String> httpMethod, Optional<String> path) throws IOException {
        ImmutableList.Builder<String> ids = ImmutableList.builder();
        for (String id : repository.findAllIds()) {
            // Assumes every id listed by findAllIds resolves to a spec, since .get() is called
            // without a check.
            for (RestxSpec.Step step : repository.findSpecById(id).get().wts) {
                String[] request = step.request();
                // request[0] is used as the method and request[1] as the URL, and the query string
                // is stripped before the URL is matched against the template built from
                // path.get(); for example, a path of /users/{id} matches a step GET /users/7?x=1.
                if ((!httpMethod.isPresent() || httpMethod.get().equals(request[0])) && (!path.isPresent()
                        || Endpoint.of(request[0], path.get()).match(request[0], request[1].replaceFirst("\\?.*", "")).isPresent())) {
                    ids.add(id);
                    // Stops at the first matching step, so each id is added at most once.
                    break;
                }
            }
        }
        return ids.build();
    }

    public Optional<RestxSpec> getSpecById(String id) throws IOException {
        return repository.findSpecById(id);
    }
}
