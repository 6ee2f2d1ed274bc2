/*
 * Lists and loads YAML spec files from one directory, using the file name as the id.
 */
package restx.specs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class RestxSpecRepository {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private final Path dir;

    public RestxSpecRepository(Path dir) {
        this.dir = dir;
    }

    public ImmutableList<String> findAllIds() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Only direct entries ending in .spec.yaml count, sorted by name, so ids come back in
            // a stable order.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".spec.yaml"))
                    .sorted().collect(ImmutableList.toImmutableList());
        }
    }

    public Optional<RestxSpec> findSpecById(String id) throws IOException {
        // Only ids found by the listing are loaded, which keeps lookups inside dir and returns
        // absent for names without the suffix. Unparsable YAML throws from Jackson.
        return findAllIds().contains(id) ? Optional.of(YAML.readValue(dir.resolve(id).toFile(), RestxSpec.class))
                : Optional.<RestxSpec>absent();
    }
}
