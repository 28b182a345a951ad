/*
 * A LoginService that uses every interface default and holds two SharedPrefs stores, named "a" and
 * "a(common)".
 */
package app.login;

public class LoginPrefs implements LoginService {
    private final Prefs mainPrefs = new Prefs.SharedPrefs("a");
    private final Prefs commonPrefs = new Prefs.SharedPrefs("a(common)");
}
