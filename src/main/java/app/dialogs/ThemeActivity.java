/*
 * Base activity that picks and applies one of five app styles before its views exist, driven by
 * the "theme" value in the default shared preferences. onCreate calls applySavedTheme, which
 * replaces a missing value with a default and writes it back. Where automatic theming is
 * unsupported, it does the same for a value that reads as dark. It then hands the value to
 * applyTheme. applyTheme passes the name through resolveTheme, which substitutes "dark" or the
 * edition's theme when "auto" is stored, then sets the style and can recreate the activity. Static
 * helpers such as isDarkTheme and mapDarkColor let other code query the same stored choice.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import app.util.DeviceFeatures;

public abstract class ThemeActivity extends AppCompatActivity {

  // Maps a content colour to the colour shown in the dark theme.
  public static long mapDarkColor(boolean dark, long sourceColor) {
    // In light mode every colour passes through unchanged; only dark mode consults the table
    // below.
    if (!dark) {
      return sourceColor;
    }

    // Most entries map to themselves, giving the same result as the final return; only a few
    // change, e.g. 0xeeece1 becomes 0x535352, 0x632423 becomes 0xfa8e8c, and white and black swap.
    if (sourceColor == 0xd7e3bc)
    {
      return 0xd7e3bc;
    } else if (sourceColor == 0xf0f0f0)
    {
      return 0;
    } else if (sourceColor == 0xf2f2f2)
    {
      return 0xa3a3a3;
    } else if (sourceColor == 0xfafafa)
    {
      return 0xfafafa;
    } else if (sourceColor == 0x95c5d7)
    {
      return 0x95c5d7;
    } else if (sourceColor == 0xadd8e6)
    {
      return 0xadd8e6;
    } else if (sourceColor == 0xb8cce4)
    {
      return 0xb8cce4;
    } else if (sourceColor == 0xe0b0ff)
    {
      return 0xe0b0ff;
    } else if (sourceColor == 0xeeece1)
    {
      return 0x535352;
    } else if (sourceColor == 0xffffff) // white
    {
      return 0x000000; // black
    } else if (sourceColor == 0) // black
    {
      return 0xffffff; // white
    } else if (sourceColor == 0x365f91)
    {
      return 0x365f91;
    } else if (sourceColor == 0xcc0000)
    {
      return 0xcc0000;
    } else if (sourceColor == 0xff) // blue
    {
      return 0xff; // blue
    } else if (sourceColor == 0x660000)
    {
      return 0x660000;
    } else if (sourceColor == 0x769c3c)
    {
      return 0x769c3c;
    } else if (sourceColor == 0x802020)
    {
      return 0x802020;
    } else if (sourceColor == 0x804040)
    {
      return 0x804040;
    } else if (sourceColor == 0xc0504d)
    {
      return 0xc0504d;
    } else if (sourceColor == 0xe36c0a)
    {
      return 0xe36c0a;
    } else if (sourceColor == 0xf79646)
    {
      return 0xf79646;
    } else if (sourceColor == 0xff0000) // red
    {
      return 0xff0000; // red
    } else if (sourceColor == 0x202020)
    {
      return 0x646464;
    } else if (sourceColor == 0x404040)
    {
      return 0x404040;
    } else if (sourceColor == 0x5f497a)
    {
      return 0x5f497a;
    } else if (sourceColor == 0x632423)
    {
      return 0xfa8e8c;
    } else if (sourceColor == 0x800000)
    {
      return 0x800000;
    }

    // Unlisted colours, e.g. 0x123456, come back as given.
    return sourceColor;
  }

  /**
   * Dark gray when isDarkTheme holds for the stored preference and system mode, light gray
   * otherwise.
   */
  public static int getDialogColor(Context context) {
    if (isDarkTheme(context)) {
      return Color.DKGRAY;
    }
    return Color.LTGRAY;
  }

  /**
   * Passing true makes the theme follow references, so data holds the final value, e.g. a colour
   * integer rather than a resource id for a colour attribute.
   */
  public static int resolveThemeAttr(Context context, int attr) {
    TypedValue tv = new TypedValue();
    context.getTheme().resolveAttribute(attr, tv, true);
    return tv.data;
  }

  /**
   * The first matching edition check wins; the "other" editions reuse the same names, and a
   * context matching none falls back to blue-light, so this never yields "dark".
   */
  public static String getThemeName(Context context) {
    if (MSDictApp.isBlueLightEdition(context)) {
      return "blue-light";
    } else if (MSDictApp.isBlueDarkEdition(context)) {
      return "blue-dark";
    } else if (MSDictApp.isOrangeEdition(context)) {
      return "orange";
    } else if (MSDictApp.isRedEdition(context)) {
      return "red";
    } else if (MSDictApp.isOtherBlueLightEdition(context)) {
      return "blue-light";
    } else if (MSDictApp.isOtherOrangeEdition(context)) {
      return "orange";
    } else if (MSDictApp.isOtherRedEdition(context)) {
      return "red";
    }
    return "blue-light";
  }

  /**
   * Default stored by applySavedTheme: "auto" where the device supports it, otherwise the
   * edition's theme name.
   */
  public static String getThemePreference(Context context) {
    if (DeviceFeatures.isAutoThemeSupported(context)) {
      return "auto";
    }
    return getThemeName(context);
  }

  /**
   * Tests the stored preference, not the argument, so with "auto" saved any name is replaced:
   * night mode gives "dark", day mode the edition's theme.
   */
  private String resolveTheme(String theme) {
    if (isAutoTheme(this)) {
      if (isSystemDark(this)) {
        theme = "dark";
      } else {
        theme = getThemeName(this);
      }
    }
    return theme;
  }

  /**
   * A missing key reads as null, so no stored theme counts as not auto.
   */
  private static boolean isAutoTheme(Context context) {
    return "auto".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
  }

  /**
   * True for an explicit "dark" preference, or for "auto" while the system is in night mode.
   */
  public static boolean isDarkTheme(Context context) {
    boolean isDarkSystemTheme = isAutoTheme(context) && ThemeActivity.isSystemDark(context);
    return "dark".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null))
            || isDarkSystemTheme;
  }

  public static boolean isSystemDark(Context context) {
    int themeMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (themeMode) {
      case Configuration.UI_MODE_NIGHT_YES:
        return true;
      case Configuration.UI_MODE_NIGHT_NO:
        return false;
      // UI_MODE_NIGHT_UNDEFINED and any other value count as light.
      default:
        return false;
    }
  }

  /**
   * Only the dark theme touches the navigation bar; other themes leave the window's current
   * colour.
   */
  private void applyNavigationBarColor(String theme) {
    Window window = getWindow();
    if ("dark".equals(theme) && window != null) {
      window.setNavigationBarColor(Color.BLACK);
    }
  }

  private void applySavedTheme() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String theme = prefs.getString("theme", null);

    if (DeviceFeatures.isAutoThemeSupported(this)) {
      // do nothing
    } else {
      // Without auto support a value that reads as dark is discarded, e.g. a saved "dark" is
      // replaced below by the edition name such as "orange" and stored.
      theme = isDarkTheme(this) ? null : theme;
    }

    // A missing preference, or one cleared above, is replaced by the default and written back with
    // apply(), which saves asynchronously.
    if (theme == null) {
      theme = getThemePreference(this);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("theme", theme);
      editor.apply();
    }

    applyTheme(theme, false);
  }

  public void applyTheme(String name, boolean recreate) {
    String theme = resolveTheme(name);
    applyNavigationBarColor(theme);
    // Names outside these five cases, such as an unresolved "auto", set no style and leave the
    // current theme in place.
    switch (theme) {
      case "blue-dark":
        setTheme(R.style.b);
        break;
      case "blue-light":
        setTheme(R.style.c);
        break;
      case "dark":
        setTheme(R.style.d);
        break;
      case "orange":
        setTheme(R.style.e);
        break;
      case "red":
        setTheme(R.style.f);
        break;
    }

    // setTheme only affects views inflated afterwards, so a running activity must be recreated to
    // show the change.
    if (recreate) {
      recreate();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    applySavedTheme();
    // In dark mode the dark theme overrides the one just applied.
    if (isDarkTheme(this)) {
      setTheme(R.style.d);
    }
    // super.onCreate runs last so the chosen style is already set when the activity builds its
    // window and views.
    super.onCreate(savedInstanceState);
  }
}
