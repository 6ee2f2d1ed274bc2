/*
 * Mutable description of one operation: its parameters, response class, body entity schema keys
 * and types, source location and annotations.
 */
package restx.description;

import com.google.common.collect.ImmutableList;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OperationDescription {
    public List<OperationParameterDescription> parameters = new ArrayList<>();
    public String responseClass;
    public String inEntitySchemaKey;
    public Type inEntityType;
    public String outEntitySchemaKey;
    public Type outEntityType;
    public String sourceLocation;
    /**
     * Defaults to an empty immutable list, so readers need no null check.
     */
    public ImmutableList<Annotation> annotations = ImmutableList.of();
}
