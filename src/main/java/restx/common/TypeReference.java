/*
 * Empty abstract generic class; subclasses only fix its type argument.
 */
package restx.common;

public abstract class TypeReference<T> {
}
