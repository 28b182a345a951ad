// Stand-in for org.apache.commons.validator.routines.EmailValidator under the obfuscated name the
// code uses; it hands on to the served commons-validator 1.7.
package c8;

import org.apache.commons.validator.routines.EmailValidator;

public final class d {
    private final EmailValidator validator;

    private d(EmailValidator validator) {
        this.validator = validator;
    }

    /** EmailValidator.getInstance(allowLocal, allowTld) */
    public static d a(boolean allowLocal, boolean allowTld) {
        return new d(EmailValidator.getInstance(allowLocal, allowTld));
    }

    /** isValid */
    public boolean b(String email) {
        return validator.isValid(email);
    }
}
