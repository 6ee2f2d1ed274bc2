/*
 * One operation parameter: its name, its source (path, query or body), data type, schema key and
 * required flag.
 */
package restx.description;

public class OperationParameterDescription {
    public enum ParamType {
        path, query, body
    }

    public String name;
    public ParamType paramType;
    public String dataType;
    public String schemaKey;
    public boolean required;
}
