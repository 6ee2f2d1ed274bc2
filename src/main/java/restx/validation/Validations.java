/*
 * Runs bean validation when a validator is present and returns the object unchanged; violations
 * raise an IllegalArgumentException listing them, which the server reports as 400.
 */
package restx.validation;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public final class Validations {
    private Validations() {
    }

    public static <T> T checkValid(Optional<Validator> validator, T o) {
        if (validator.isPresent()) {
            Set<ConstraintViolation<T>> violations = validator.get().validate(o);
            Preconditions.checkArgument(violations.isEmpty(), "invalid: %s", violations);
        }
        return o;
    }
}
