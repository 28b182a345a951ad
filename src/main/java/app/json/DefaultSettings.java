/*
 * Serializable SettingsBase subclass that adds only a fixed serialization version.
 */
package app.json;

import java.io.Serializable;

public class DefaultSettings extends SettingsBase implements Serializable {
    private static final long serialVersionUID = 1;
}
