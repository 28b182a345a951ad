/*
 * Wraps one name as a NamedItem after asserting that it starts with the prefix followed by "/";
 * forEachName visits just that name.
 */
package app.login;

import androidx.core.util.Consumer;

import app.util.Assert;

/**
 * A single name, which must start with the given prefix followed by "/".
 */
public interface NamedItem {
    static NamedItem create(final String name, String requiredPrefix) {
        // For example, with prefix "docs", "docs/a" passes, while "docs" or "docsa" fails because
        // the slash is missing.
        Assert.checkWithMessage(name.startsWith(requiredPrefix + "/"), name + "\u2588" + requiredPrefix);
        return new NamedItem() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void forEachName(Consumer<String> visitor) {
                visitor.accept(name);
            }
        };
    }

    String getName();

    void forEachName(Consumer<String> visitor);
}
