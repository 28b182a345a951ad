/*
 * Provides the application object and a static toolkit that the rest of the app calls with a
 * Context. Most checks read the installed package name to decide which dictionary edition is
 * running, and feature, theme and purchase switches are built from those checks. initOnce runs the
 * one-time startup in a fixed order, after which the object also observes activity lifecycles and
 * hands the resumed activity to WordLookup. Purchase state comes from FeatureFlags, BillingHub and
 * PurchaseChecker. The tap-to-translate helpers start, show, hide or stop TTTService through
 * action intents, and the login service and data component are created once and then shared
 * through the application context.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;

import app.context.BaseApplication;
import app.dialogs.GmsExceptionHandler;
import app.dialogs.NoOpCallback;
import app.flavor.FeatureFlags;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.logs.Debug2;
import app.login.LoginHost;
import app.login.LoginManager2;
import app.login.LoginService;
import app.offer.BillingHub;
import app.offer.OfferManager;
import app.util.FileCleaner;
import app.util.DeviceUtils;
import app.util.DeviceFeatures;
import app.dictionary.TttPreferences;
import promo.AppState;
import promo.PromoAnalytics;
import impl.AdsConfigurator;
import impl.AppStateImpl;
import impl.LoginHostImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * initOnce registers this object as its own ActivityLifecycleCallbacks; only the resume and pause
 * callbacks do any work.
 */
public class MSDictApp extends BaseApplication implements Application.ActivityLifecycleCallbacks {
  /**
   * Process-wide flag toggled by markMainScreenResumed and markMainScreenPaused; it stays false
   * until the first resume.
   */
  private static boolean mainScreenResumed = false;
  /**
   * initOnce sets this to whether a string resource still holds the literal __APP_NAME__; it is
   * false before that runs.
   */
  public static boolean appNameIsPlaceholder = false;
  // Turns on StrictMode in MainActivity; a debugging aid, off in every build.
  public static boolean strictModeEnabled = false;
  /**
   * getSymbolTypeface fills this on first use and keeps it for the life of the process.
   */
  protected static Typeface symbolTypeface;

  /**
   * initOnce creates this, so getDataComponent returns null if it is called before startup
   * finishes.
   */
  private DataComponent dataComponent;
  /**
   * createComponent creates this lazily and reuses it on later calls.
   */
  private LoginService loginService;
  /**
   * initOnce installs this as the default uncaught-exception handler; the field only keeps a
   * reference to it.
   */
  private GmsExceptionHandler exceptionHandler;

  public static void markMainScreenPaused() {
    mainScreenResumed = false;
  }

  public static void markMainScreenResumed() {
    mainScreenResumed = true;
  }

  public static void configureWebViewDataDirectory() {
    // Gives this process's WebViews their own data directory. The platform accepts this only
    // before the first WebView in the process exists, which is why initOnce calls it early.
    WebView.setDataDirectorySuffix("ad_cache_ttt");
  }

  /**
   * Casts the given {@link Activity} to a {@link Context}.
   *
   * @param activity The given activity.
   * @return A {@link Context} obtained from the given activity.
   */
  public static Context asContext(Activity activity) {
    return activity;
  }

  public static DataComponent getDataComponent(Context context) {
    // Any Context works here because the call goes through the single application instance.
    return ((MSDictApp) context.getApplicationContext()).dataComponent;
  }

  public static String getDictionaryDisplayName(Context context) {
    return toDisplayName(getDictionaryKey(context));
  }


  public static String getDictionaryKey(Context context) {
    // Strips the embedded-package prefix by its length, then keeps the text up to the first dot.
    // For example, <prefix>abc.def gives abc, and <prefix>abc with no further dot also gives abc.
    // A null context gives null.
    if (context != null) {
      String pkgName = context.getPackageName().substring("com.fenlerel.msdict.embedded.wireless.".length());
      int index = pkgName.indexOf('.');
      return index > 0 ? pkgName.substring(0, index) : pkgName;
    }
    return null;
  }

  public static Spanned getDictionaryTitle(Context context) {
    // Five editions, checked in this order, get a fixed title. Every other edition gets its
    // display name in bold followed by "Dictionary".
    if (isElsevier(context)) {
      return Html.fromHtml("<b>Elsevier Reference</b>");
    } else if (isHoughtonMifflin(context)) {
      return Html.fromHtml("<b>American Heritage</b>");
    } else if (isMcGrawHill(context)) {
      return Html.fromHtml("<b>McGrawHill Education</b>");
    } else if (isPons(context)) {
      return Html.fromHtml("MSDict Dictionary");
    } else if (isWebster(context)) {
      return Html.fromHtml("<b>WNW</b> Dictionary");
    }
    return Html.fromHtml("<b>" + toDisplayName(getDictionaryKey(context)) + "</b> Dictionary");
  }

  public static String getLastOpenDict(Context context) {
    // Returns the name stored under LastOpenDict when it matches an installed dictionary,
    // otherwise the first dictionary WordLookup lists. It returns null when no dictionary is
    // listed.
    WordLookup wordLookup = WordLookup.getInstance(context);
    DictionaryInfo[] dicts = wordLookup.getDictionaries();
    if (dicts != null && dicts.length != 0) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      String res = sp.getString("LastOpenDict", null);
      for (int i = 0; i < dicts.length; i++) {
        // first see if there is a currently installed dictionary
        // which one was last open previously
        if (dicts[i].getName().equals(res)) {
          return res; // yes, go ahead and use it as is
        }
      }
      // if the dictionary was removed, we should
      // clear the store and the last open query
      // evidently the last open dict is no longer there
      // and we should clear the recently open query as well
      if (res != null) {
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("LastOpenDict");
        // commit writes synchronously, so the stale name is gone before the fallback name is
        // returned.
        ed.commit();
        // The directory from WordLookup.getRootDir is cleaned along with the stale name; a null
        // directory skips this step.
        String lastSearch = wordLookup.getRootDir();
        if (lastSearch != null) {
          FileCleaner.clean(lastSearch);
        }
      }
      // The fallback is also reached when no name was ever stored.
      return dicts[0].getName();
    } else {
      return null;
    }
  }

  public static LoginService getLoginService(Context context) {
    // Returns the application's single login service, which createComponent builds on the first
    // call.
    return ((MSDictApp) context.getApplicationContext()).createComponent();
  }

  public static String getMediaMountPath() {
    File dir = new File("/mnt/media");
    if (dir.exists() && dir.isDirectory()) {
      return "/mnt/media";
    }
    return null;
  }

  public static Typeface getSymbolTypeface(Context context) {
    // The font loads from assets only once; later calls reuse the cached Typeface, whatever
    // Context they pass.
    if (symbolTypeface == null) {
      AssetManager am = context.getAssets();
      symbolTypeface = Typeface.createFromAsset(am, "fonts/MSANDRSYM.ttf");
    }
    return symbolTypeface;
  }

  public static String getSystemProperty(String property) {
    String propertyValue = null;
    Process process = null;
    BufferedReader reader = null;
    try {
      // Runs the getprop command and keeps only the first output line. The result is null when the
      // command cannot start or prints nothing, because readLine returns null at end of stream.
      process = Runtime.getRuntime().exec("getprop " + property);
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
      propertyValue = reader.readLine();
      reader.close();
    } catch (IOException e) {
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return propertyValue;
  }

  public static boolean hasAudioContent(Context context) {
    // These checks match on the package name string directly, so unlike the prefix checks they
    // need a non-null context.
    return MSDictApp.isCollinsAudio(context) || MSDictApp.isOxfordConciseEnglish(context) || MSDictApp.isOxfordDictOfEnglishAndConcThes(context);
        }

  public static boolean hasEmbeddedPackagePrefix(Context context, String name) {
    // Most edition checks rely on this test: the package must start with the embedded-package
    // prefix followed by name. A null context gives false.
    return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless." + name);
  }

  public static boolean hasEntitlement(Context context) {
    // Either source of entitlement is enough.
    return FeatureFlags.isUnlocked() || BillingHub.hasProducts();
  }

  public static void hideTttService(Context context) {
    // Sends the hide action only on Android 10 or later, and only while this process is foreground
    // or visible; otherwise the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Intent intent = new Intent("com.fenlerel.msdict.intent.action.TTT_HIDE", null, context, TTTService.class);
      if (isAppInForeground()) {
        context.startService(intent);
      }
    }
  }

  public static boolean isAmericanHeritageFree(Context context) {
    return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryfree");
  }

  public static boolean isAmericanHeritagePlus(Context context) {
    return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryplus");
  }

  public static boolean isAppInForeground() {
      ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
      // getMyMemoryState fills in the importance of this process. Both the foreground and the
      // visible levels count, so a visible but unfocused app still reports true.
      ActivityManager.getMyMemoryState(myProcess);
      return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
          || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
  }

  public static boolean isCollins(Context context) {
    return hasEmbeddedPackagePrefix(context, "collins");
  }

  public static boolean isCollinsAudio(Context context) {
    return isCollinsAudioPackage(context.getPackageName());
  }

  public static boolean isCollinsAudioPackage(String pkg) {
    // Package-name form of the check, usable without a Context.
    return pkg.startsWith("com.fenlerel.msdict.embedded.wireless.collins.audiomlt");
  }

  public static boolean isCollinsFreemium(Context context) {
    return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.collins.englishfreemium");
  }

  public static boolean isClearDataEnabled(Context context) {
    // The default of true applies only while the key is absent. initOnce stores false for a
    // missing key at startup, so after that the stored value decides.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clear-data", true);
  }

  public static boolean isElsevier(Context context) {
    return hasEmbeddedPackagePrefix(context, "elsevier");
  }

  public static boolean isExtendedEdition(Context ctx) {
    // True for the audio edition, the concise edition, and the isOxfordFamily set without its
    // isOxfordUrdu, isWordnet and isOxfordHindi members.
    return MSDictApp.isCollinsAudio(ctx) || (MSDictApp.isOxfordFamily(ctx) && !MSDictApp.isOxfordUrdu(ctx) && !MSDictApp.isWordnet(ctx) && !MSDictApp.isOxfordHindi(ctx)) || MSDictApp.isOxfordConciseEnglish(ctx);
  }

  public static boolean isMainScreenResumed() {
    return mainScreenResumed;
  }

  public static boolean isFreeEdition(Context context) {
    // Free when not premium. The isAmericanHeritagePlus edition also counts as free while it lacks
    // an entitlement, even when isPremium is true through isPurchased.
    return !MSDictApp.isPremium(context) || (MSDictApp.isAmericanHeritagePlus(context) && !MSDictApp.hasEntitlement(context));
  }

  // This is for Oxford dictionaries.
    public static boolean isHindiInstalled(Context context) {
        // Checks a fixed package through the package manager instead of this app's own package
        // name.
        return isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.oxford.hindi");
  }

  public static boolean isHoughtonMifflin(Context context) {
    return hasEmbeddedPackagePrefix(context, "houghtonmifflinharcourt");
  }

  /**
   * Checks if a given package is installed on the system
   *
   * @param packagename The given package to be checked.
   * @return true if the package is installed, false otherwise.
   */
  private static boolean isPackageInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    try {
      // Flags of 0 request no extra data; only whether the lookup succeeds matters.
      pm.getPackageInfo(packagename, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  public static boolean isTabletLayout(Context context) {
    // Reads a boolean resource, so the answer follows the resource qualifiers of the current
    // configuration.
    return context.getResources().getBoolean(R.bool.c);
  }

  public static boolean isMcGrawHill(Context context) {
    return hasEmbeddedPackagePrefix(context, "mcgrawhill");
  }

  public static boolean isMiuiDevice() {
    // A null or empty value from getprop counts as absent.
    return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
  }

  public static boolean isOxford(Context context) {
    return hasEmbeddedPackagePrefix(context, "oxford");
  }

  public static boolean isOxfordConciseEnglish(Context context) {
    // These checks use contains, so the fragment may appear anywhere in the package name, not only
    // right after the prefix.
    return context.getPackageName().contains("oxford.conciseenglish");
  }

  public static boolean isOxfordDictionaryOfEnglish(Context context) {
    return context.getPackageName().contains("oxford.dictionaryofenglish");
  }

  public static boolean isOxfordDictOfEnglishAndConcThes(Context context) {
    return context.getPackageName().contains("oxford.dictofengandconcthes");
  }

  public static boolean isOxfordFamily(Context context) {
    // Despite its name, this groups several editions. The WordNet edition joins only while
    // WordLookup reports no lookup help, which is the opposite of the condition in
    // isWordnetLimited.
    return MSDictApp.isOxfordDictionaryOfEnglish(context) ||
        MSDictApp.isCollinsFreemium(context) ||
        MSDictApp.isOxfordMiniBulgarian(context) ||
        isAmericanHeritageFree(context)  ||
        (!WordLookup.getInstance(context).isLookupHelpAvailable() && isWordnet(context)) ||
        MSDictApp.isOxfordUrdu(context) ||
        MSDictApp.isOxfordHindi(context);
  }

  // This is for Oxford dictionaries.
  public static boolean isOxfordFrench(Context context) {
    return context.getPackageName().contains("oxford.french");
  }

  public static boolean isOxfordFullEdition(Context context) {
    // Same condition as isOxfordFullVersion. initOnce uses this one for ad configuration and the
    // tracker, and the other one for the Facebook SDK.
    return MSDictApp.isOxfordDictionaryOfEnglish(context) &&
       !MSDictApp.isTabletLayout(context);
  }

  public static boolean isOxfordFullVersion(Context context) {
    return MSDictApp.isOxfordDictionaryOfEnglish(context) &&
        !MSDictApp.isTabletLayout(context);
  }

  public static boolean isOxfordHindi(Context context) {
    return context.getPackageName().contains("oxford.hindi");
  }

  public static boolean isOxfordMiniBulgarian(Context context) {
    return context != null &&
        context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.oxford.minibulgarian");
  }

  // This is for Oxford dictionaries.
  public static boolean isOxfordSpanish(Context context) {
    return (context.getPackageName().contains("oxford.spanish"));
  }

  public static boolean isOxfordUrdu(Context context) {
    return context.getPackageName().contains("oxford.oxfordurdu");
  }

  // This is for Pons Dictionary.
  public static boolean isPons(Context context) {
    return MSDictApp.hasEmbeddedPackagePrefix(context,"pons");
  }

  public static boolean isPremium(Context context) {
    // && binds tighter than ||, so this reads hasEntitlement || (isPurchased && !isWordnet). An
    // entitlement makes even the WordNet edition premium, but a purchase alone does not.
    return hasEntitlement(context) || isPurchased(context) && !isWordnet(context);
  }

  public static boolean isPurchased(Context context) {
    // The online check runs in every case, but it is the result only when no dictionaries are
    // loaded. With dictionaries loaded, PurchaseChecker decides from WordLookup's status code and
    // progress.
    boolean res = DeviceUtils.isOnline(context);
    WordLookup wordLookup = WordLookup.getInstance(context);
    if (wordLookup != null && wordLookup.hasDictionaries()) {
      return PurchaseChecker.getInstance(context).check(wordLookup.getStatusCode(),
          wordLookup.getProgress());
    }
    return res;
  }

  private static boolean isServiceRunning(Context context, Class serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE lifts the count limit on the list; a match compares fully qualified class
    // names.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSpecialEdition(Context context) {
    // The null test comes first because the contains checks below would throw on a null context.
    return context != null && (isOxfordDictionaryOfEnglish(context) || isWordnet(context)
        || isOxfordFrench(context) || isOxfordSpanish(context) || isOxfordDictOfEnglishAndConcThes(context));
  }

  public static boolean isWebster(Context context) {
    return hasEmbeddedPackagePrefix(context, "webster");
  }

  public static boolean isWordnet(Context context) {
    return hasEmbeddedPackagePrefix(context, "wordnet");
  }

  public static boolean isWordnetLimited(Context context, int purchaseCount) {
    // True for the WordNet edition while lookup help is available and the purchase count is 0 or
    // less.
    return WordLookup.getInstance(context).isLookupHelpAvailable() && isWordnet(context) && purchaseCount <= 0;
  }

  private static void disableComponent(PackageManager packageManager, ComponentName name) {
    // DONT_KILL_APP keeps the running process alive while the component state changes.
    packageManager.setComponentEnabledSetting(name,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  private static void enableComponent(PackageManager packageManager, ComponentName name) {
    packageManager.setComponentEnabledSetting(name,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  public static SharedPreferences getBillingPreferences(Context context) {
    // Each of these getters names its own private preferences file after this class plus a suffix,
    // so billing, bookmarks, dirty bookmarks and history are stored separately.
    return context.getSharedPreferences(MSDictApp.class.getName() + "#billing",
        Context.MODE_PRIVATE);
  }

  public static SharedPreferences getBookmarksDirtyPreferences(Context context) {
    return context.getSharedPreferences(MSDictApp.class.getName() +
            "#bookmarks.dirty",
        Context.MODE_PRIVATE);
  }

  public static SharedPreferences getBookmarksPreferences(
      Context context) {
    return context.getSharedPreferences(MSDictApp.class.getName() +
            "#bookmarks",
        Context.MODE_PRIVATE);
  }

  public static SharedPreferences getHistoryPreferences(Context context) {
    return context.getSharedPreferences(MSDictApp.class.getName() +
            "#history",
        Context.MODE_PRIVATE);
  }

  /**
   * @return if should show upsell
   */
  public static boolean shouldShowUpsell(Context context) {
    WordLookup wl = WordLookup.getInstance(context);
    // Never shown for editions that still need a local install or for the Plus edition, and never
    // before a language is selected.
    if (wl.needsLocalInstall() ||
        MSDictApp.isAmericanHeritagePlus(context)) {
      return false;
    }
    PurchaseChecker pc = PurchaseChecker.getInstance(context);

    boolean hasASelectedDictionary = wl.getCurrentLanguage() != null;
    if (!hasASelectedDictionary) {
      return false;
    }
    int purchaseCount = pc.getPurchaseCount();

    // Otherwise the upsell shows for a non-premium user with no purchases, or whenever
    // isWordnetLimited holds. For example, a premium WordNet user with lookup help and a purchase
    // count of 0 still gets it through the second term.
    return (!isPremium(context) && purchaseCount <= 0) ||
              isWordnetLimited(context, purchaseCount);
  }

  public static void startTapToTranslateService(Context context) {
    // All five conditions must hold: Android 10 or later, TTTService already running, and the
    // enabled, active and allowed preferences. Otherwise nothing is sent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && MSDictApp.isServiceRunning(context, TTTService.class)
            && TttPreferences.isEnabled(context) && TttPreferences.isActive(context)
            && TttPreferences.isAllowed(context)) {
      context.startService(new Intent("com.fenlerel.msdict.intent.action.TTT_SHOW", null, context, TTTService.class));
    }
  }

  public static String toDisplayName(String baseName) {
    // Maps a known lowercase key to its display spelling; unknown keys and null come back
    // unchanged.
    if ("catalana".equals(baseName)) {
      return "Catalana";
    } else if ("collins".equals(baseName)) {
      return "Collins";
    } else if ("elsevier".equals(baseName)) {
      return "Elsevier";
    } else if ("houghtonmifflinharcourt".equals(baseName)) {
      return "HoughtonMifflinHarcourt";
    } else if ("ileksyka".equals(baseName)) {
      return "iLeksyka";
    } else if ("kernerman".equals(baseName)) {
      return "Kernerman";
    } else if ("lippincott".equals(baseName)) {
      return "Lippincott";
    } else if ("mcgrawhill".equals(baseName)) {
      return "McGrawHill";
    } else if ("oxford".equals(baseName)) {
      return "Oxford";
    } else if ("pons".equals(baseName)) {
      return "Pons";
    } else if ("vox".equals(baseName)) {
      return "VOX";
    } else if ("webster".equals(baseName)) {
      return "Webster";
    } else if ("wordnet".equals(baseName)) {
      return "WordNet";
    }
    return baseName;
  }

  private static void updateProcessTextComponent(Context context,
      String dictKey, boolean active) {
    // Writes the component state only when it changes. The component is enabled when active is
    // true, dictKey equals this package and the device supports tap-to-translate; otherwise it is
    // disabled unless already disabled. A component in its default state counts as not disabled,
    // so it gets disabled explicitly.
    String packageName = context.getPackageName();
    PackageManager pm = context.getPackageManager();
    ComponentName name = new ComponentName(packageName,
        "com.fenlerel.msdict.viewer.ActionProcessTextActivity");
    boolean visible = packageName.equals(dictKey);

    if (active && visible && DeviceFeatures.supportsTapToTranslate(context)) {
      if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        enableComponent(pm, name);
      }
    } else if (pm.getComponentEnabledSetting(name)
        != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
      disableComponent(pm, name);
    }
  }

  public static void updateTapToTranslate(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Without overlay permission, the enabled preference is switched off first. As a result, the
      // show step in startTapToTranslateService, which checks isEnabled, will not fire.
      if (!Settings.canDrawOverlays(context)) {
        TttPreferences.setEnabled(context, false);
      }
    }

    if (TttPreferences.isActive(context) && DeviceFeatures.supportsTapToTranslate(context)) {
      // Starts the foreground service only when it is not already running. On Android 10 or later
      // with the app in the background, it also sends the show action, which fires only if
      // isServiceRunning now sees the service.
      if (!TTTService.isServiceRunning(context)) {
        startTttForeground(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !MSDictApp.isAppInForeground()) {
          startTapToTranslateService(context);
        }
      }
    } else {
      // When tap-to-translate is inactive or unsupported, the stop intent is sent even if the
      // service is not running.
      stopTttService(context);
    }
    // Passes this package as dictKey and true as active, so the component ends up enabled exactly
    // when the device supports tap-to-translate.
    updateProcessTextComponent(context, context.getPackageName(), true);
  }

  public static void startTttForeground(Context context) {
    // startForegroundService is the form the platform accepts from the background, where a plain
    // startService would be refused.
    context.startForegroundService(new Intent("com.fenlerel.msdict.intent.action.TTT_START", null, context, TTTService.class));
  }

  public static void stopTttService(Context context) {
    context.stopService(new Intent("com.fenlerel.msdict.intent.action.TTT_STOP", null, context, TTTService.class));
  }

  public void initClearDataPreference() {
    // Writes false only when the key is missing, so a value already stored is kept; apply saves
    // asynchronously.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    if (!sp.contains("clear-data")) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putBoolean("clear-data", false);
      editor.apply();
    }
  }

  @Override
  public AppState getSettings() {
    // Returns a new AppStateImpl wrapping this application on every call.
    return new AppStateImpl(this);
  }

  @Override
  protected LoginService createComponent() {
    // The login service is built once and reset right after creation; later calls return the same
    // instance.
    if (this.loginService == null) {
      this.loginService = LoginManager2.create(true, new NoOpCallback(), getFeatures());
      this.loginService.onReset();
    }

    return this.loginService;
  }

  @Override
  public LoginHost getFeatures() {
    // Returns a new LoginHostImpl on every call; createComponent passes one to
    // LoginManager2.create.
    return new LoginHostImpl();
  }

  private void logAdMobAppId() {
    // Logs the ads application id from the manifest meta-data. If the meta-data bundle is missing,
    // the resulting NullPointerException is caught and printed.
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // Your AdMob Application ID string
      String apiID = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
      Log.e("APPLICATION_ID_ADMOB", apiID);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }
  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // WordLookup holds the resumed activity and the pause callback clears it. The platform pauses
    // the old activity before resuming the next, so the reference passes from one to the other
    // with a null in between.
    WordLookup.getInstance(this).setActivity(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    WordLookup.getInstance(this).setActivity(null);
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  protected void initOnce() {
    // Base setup runs first, and every step below builds on it.
    super.initOnce();

    AdsConfigurator.configure(MSDictApp.this, isOxfordFullEdition(this));
    // From this point, this object receives the resume and pause callbacks for every activity.
    registerActivityLifecycleCallbacks(this);
    if (isMiuiDevice()) {
      // When isMiuiDevice holds, night mode is forced off for all AppCompat screens.
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
    // Placed early because it must come before the first WebView of the process.
    configureWebViewDataDirectory();

    // Replaces the handler for uncaught exceptions on all threads and keeps it in
    // exceptionHandler.
    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler = new GmsExceptionHandler());
    appNameIsPlaceholder = getString(R.string.b).equals("__APP_NAME__");
    Debug2.setEnabled(false);
    // Stores the clear-data default before any screen reads it.
    initClearDataPreference();

    PromoAnalytics.initialize(this);
    // initialize must come first. The publisher is the display name derived from the package.
    PromoAnalytics.setPublisher(this, MSDictApp.getDictionaryDisplayName(this));

    // FeatureFlags and BillingHub back hasEntitlement, so isPremium and every gate built on it
    // depend on these two calls.
    FeatureFlags.initialize();
    BillingHub.createManager(getApplicationContext());

    logAdMobAppId();

    // From this point, getDataComponent returns this instance.
    dataComponent = new DataComponent(this);

    if (isOxfordFullEdition(this)) {
      Tracker.init(this, "YOUR_TRACKER_KEY");
    }

    if (isOxfordFullVersion(this)) {
      // sdkInitialize comes before the settings that follow. For the full version, this also turns
      // on auto-init, automatic app-event logging and advertiser id collection.
      FacebookSdk.sdkInitialize(this);
      FacebookSdk.setAutoInitEnabled(true);
      AppEventsLogger.activateApp(this);
      FacebookSdk.setAutoLogAppEventsEnabled(true);
      FacebookSdk.setAdvertiserIDCollectionEnabled(true);
    }
  }

  // Edition switches of single editions and their themes. Like the checks above, they read the
  // package name; the plain edition matches none of them.

  public static boolean isBlueLightEdition(Context context) {
    return isOxford(context);
  }

  public static boolean isBlueDarkEdition(Context context) {
    return isCollins(context);
  }

  public static boolean isOrangeEdition(Context context) {
    return isHoughtonMifflin(context);
  }

  public static boolean isRedEdition(Context context) {
    return isWebster(context);
  }

  public static boolean isOtherBlueLightEdition(Context context) {
    return isElsevier(context);
  }

  public static boolean isOtherOrangeEdition(Context context) {
    return isMcGrawHill(context);
  }

  public static boolean isOtherRedEdition(Context context) {
    return isPons(context);
  }

  public static boolean isThemedEdition(Context context) {
    // Covers the same set as isExtendedEdition.
    return isExtendedEdition(context);
  }

  public static boolean isCompactEdition(Context context) {
    return isOxfordMiniBulgarian(context);
  }

  public static boolean isLiteEdition(Context context) {
    return isAmericanHeritageFree(context);
  }

  public static boolean isUnlimitedEdition(Context context) {
    return isAmericanHeritagePlus(context);
  }

  public static boolean isPromoTextEdition(Context context) {
    return isCollinsFreemium(context);
  }

  public static boolean isThesaurusEdition(Context context) {
    return isOxfordDictOfEnglishAndConcThes(context);
  }

  public static boolean isSpecialDictionary(Context context) {
    return isSpecialEdition(context);
  }

  public static boolean isAdExemptEdition(Context context) {
    return isAmericanHeritagePlus(context);
  }

  public static boolean isAdExemptBundle(Context context) {
    return isOxfordDictOfEnglishAndConcThes(context);
  }

  public static boolean isFooterEnabled(Context context) {
    return isOxford(context);
  }

  public static boolean isFooterSuppressed(Context context) {
    // This check and isCompactHeight both read the same boolean resource as isTabletLayout, one
    // directly and one negated.
    return isTabletLayout(context);
  }

  public static boolean isLegalNoticeRequired(Context context) {
    return isOxfordDictionaryOfEnglish(context);
  }

  public static boolean isRedeemEnabled(Context context) {
    return isElsevier(context);
  }

  public static boolean useLovedItRateMessage(Context context) {
    return isOxford(context);
  }

  // The editions that report analytics also take their ad and promo settings from the remote
  // config; the others use the fixed defaults.

  public static boolean isAnalyticsEnabled(Context context) {
    return isSpecialEdition(context);
  }

  public static boolean hasRemoteAdSettings(Context context) {
    return isSpecialEdition(context);
  }

  public static boolean usesConfiguredPromoInterval(Context context) {
    return isSpecialEdition(context);
  }

  /**
   * A gate: free of ads are a premium user and, for the ad-free days of an accepted partner-app
   * offer, a user who keeps that app installed (OfferManager.reportOffer).
   */
  public static boolean isAdFree(Context context) {
    return isPremium(context) || OfferManager.reportOffer(context);
  }

  /**
   * Premium users have nothing left to buy there.
   */
  public static boolean canShowBuyScreen(Context context) {
    return !isPremium(context);
  }

  /**
   * American Heritage Plus cannot be used without its purchase (see isFreeEdition).
   */
  public static boolean shouldFinishOnBuyDismiss(Context context) {
    return isAmericanHeritagePlus(context) && !hasEntitlement(context);
  }

  public static boolean isCompactHeight(Context context) {
    return !isTabletLayout(context);
  }

  public static boolean isDebugInfoEnabled(Context context) {
    // FLAG_DEBUGGABLE reflects the manifest's debuggable setting, so this is false in release
    // builds unless they are marked debuggable.
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  public static boolean isAppVisible() {
    return isAppInForeground();
  }

  public static Context getAppContext(Context context) {
    return context.getApplicationContext();
  }

  /**
   * The root for dictionary data on external media, or null when the device has none.
   */
  public static String getExternalRoot() {
    return getMediaMountPath();
  }

  /**
   * The id of the dictionary searched by default: the preferred one of WordLookup, or null while
   * none is loaded.
   */
  public static String getMainDictId(Context context) {
    WordLookup wordLookup = WordLookup.getInstance(context);
    DictionaryInfo[] dicts = wordLookup.getDictionaries();
    // getPreferredDict is only asked once dictionaries are known to exist.
    if (dicts == null || dicts.length == 0) {
      return null;
    }
    return wordLookup.getPreferredDict(context).getId();
  }

  public static boolean hasDownloadedDatabase(Context context) {
    WordLookup wordLookup = WordLookup.getInstance(context);
    DictionaryInfo[] dicts = wordLookup.getDictionaries();
    // The null test sits in the loop condition, so a null list simply gives false.
    for (int i = 0; dicts != null && i < dicts.length; i++) {
      if (wordLookup.isInstalledDict(dicts[i].getKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A downloaded database the update check found older than the server's.
   */
  public static boolean isDatabaseOutdated(Context context) {
    WordLookup wordLookup = WordLookup.getInstance(context);
    DictionaryInfo[] dicts = wordLookup.getDictionaries();
    for (int i = 0; dicts != null && i < dicts.length; i++) {
      // Only a dictionary that is installed and also needs a download counts; a dictionary that is
      // not installed never makes this true.
      if (wordLookup.isInstalledDict(dicts[i].getKey()) && wordLookup.needsDownload(dicts[i].getKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A dictionary that can be downloaded has a download URL.
   */
  public static boolean supportsOfflineDownload(Context context) {
    DictionaryInfo[] dicts = WordLookup.getInstance(context).getDictionaries();
    for (int i = 0; dicts != null && i < dicts.length; i++) {
      if (dicts[i].getDownloadUrl() != null) {
        return true;
      }
    }
    return false;
  }

  public static boolean requiresOfflineDownload(Context context) {
    // Delegates to WordLookup's local-install check.
    return WordLookup.getInstance(context).needsLocalInstall();
  }

  public interface FragmentListener {
    public void onShowFragment(Fragment f, String tag);
  }

  /**
   * Screens that open bookmark paths and words through the host's onShowFragment.
   */
  public interface DictActivityHost extends FragmentListener {
    default void openPath(Fragment f, String path) {
      // Both default methods pass the path or URL as the fragment tag, so a host only has to
      // implement onShowFragment.
      onShowFragment(f, path);
    }

    default void openWord(Fragment f, String url) {
      onShowFragment(f, url);
    }
  }

  public interface UpdateListener {
    public void onUpdate();
  }
}
