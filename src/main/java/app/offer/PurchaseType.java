/*
 * Classifies a store SKU id as a subscription, a one-time purchase, none or unknown by looking it
 * up in static id lists. init fills the lists, first from feature-flag ids and then from strings
 * supplied by WordLookup, and builds allIds as their concatenation. classify and the is-methods
 * read those lists, so init must run before them. Subscription membership is tested first, so an
 * id in both lists counts as a Subscription.
 */
package app.offer;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.flavor.FeatureFlags;

import app.lookup.WordLookup;

public enum PurchaseType {
    None, OneTime, Subscription, Unknown;

    /**
     * Asset path from WordLookup, set by init.
     */
    private static String sourceName;
    /**
     * Raw lists of String ids; null until init, and replaced entirely on each init call.
     */
    private static List subscriptionIds;
    private static List oneTimeIds;
    private static List allIds;

    /**
     * A null or empty id gives None, listed ids give Subscription or OneTime in that priority, and
     * anything else gives Unknown.
     */
    public static PurchaseType classify(String skuId){
        if (TextUtils.isEmpty(skuId)) {
            return None;
        }
        if (isSubscription(skuId)){
            return Subscription;
        }
        if (isOneTime(skuId)){
            return OneTime;
        }
        return Unknown;
    }

    /**
     * Adds each non-empty WordLookup value to subscriptionIds (the first twelve) or oneTimeIds
     * (the last three), skipping values already in that list so ids from addSubscriptionIds are
     * not doubled. The duplicate check covers only the target list, so one value can end up in
     * both lists.
     */
    private static void addPrefsIds(Context context) {
        WordLookup lookup = WordLookup.getInstance(context);
        if(!TextUtils.isEmpty(lookup.getDictSubtitle())&&!subscriptionIds.contains(lookup.getDictSubtitle())){
            subscriptionIds.add(lookup.getDictSubtitle());
        }
        if(!TextUtils.isEmpty(lookup.getDictLabel())&&!subscriptionIds.contains(lookup.getDictLabel())){
            subscriptionIds.add(lookup.getDictLabel());
        }
        if(!TextUtils.isEmpty(lookup.getDownloadUrl())&&!subscriptionIds.contains(lookup.getDownloadUrl())){
            subscriptionIds.add(lookup.getDownloadUrl());
        }
        if(!TextUtils.isEmpty(lookup.getDictFileName())&&!subscriptionIds.contains(lookup.getDictFileName())){
            subscriptionIds.add(lookup.getDictFileName());
        }
        if(!TextUtils.isEmpty(lookup.getDataPath())&&!subscriptionIds.contains(lookup.getDataPath())){
            subscriptionIds.add(lookup.getDataPath());
        }
        if(!TextUtils.isEmpty(lookup.getCachePath())&&!subscriptionIds.contains(lookup.getCachePath())){
            subscriptionIds.add(lookup.getCachePath());
        }
        if(!TextUtils.isEmpty(lookup.getDictVersionText())&&!subscriptionIds.contains(lookup.getDictVersionText())){
            subscriptionIds.add(lookup.getDictVersionText());
        }
        if(!TextUtils.isEmpty(lookup.getIndexUrl())&&!subscriptionIds.contains(lookup.getIndexUrl())){
            subscriptionIds.add(lookup.getIndexUrl());
        }
        if(!TextUtils.isEmpty(lookup.getDictStatus())&&!subscriptionIds.contains(lookup.getDictStatus())){
            subscriptionIds.add(lookup.getDictStatus());
        }
        if(!TextUtils.isEmpty(lookup.getDictUrl())&&!subscriptionIds.contains(lookup.getDictUrl())){
            subscriptionIds.add(lookup.getDictUrl());
        }
        if(!TextUtils.isEmpty(lookup.getDictNameForUi())&&!subscriptionIds.contains(lookup.getDictNameForUi())){
            subscriptionIds.add(lookup.getDictNameForUi());
        }

        if(!TextUtils.isEmpty(lookup.getZipPath())&&!subscriptionIds.contains(lookup.getZipPath())){
            subscriptionIds.add(lookup.getZipPath());
        }

        if(!TextUtils.isEmpty(lookup.getDictId())&&!oneTimeIds.contains(lookup.getDictId())){
            oneTimeIds.add(lookup.getDictId());
        }
        if(!TextUtils.isEmpty(lookup.getMetaPath())&&!oneTimeIds.contains(lookup.getMetaPath())){
            oneTimeIds.add(lookup.getMetaPath());
        }
        if(!TextUtils.isEmpty(lookup.getCacheSizeLabel(context))&&!oneTimeIds.contains(lookup.getCacheSizeLabel(context))){
            oneTimeIds.add(lookup.getCacheSizeLabel(context));
        }
    }

    public static List getOneTimeIds() {
        return oneTimeIds;
    }

    public static List getSubscriptionIds() {
        return subscriptionIds;
    }
    public static String getSourceName() {
        return sourceName;
    }

    public static void init(Context context){
        sourceName = WordLookup.getInstance(context).getAssetPath();
        // Order matters: the lists are recreated, flag ids go in before WordLookup ids so the
        // duplicate checks see them, and allIds is copied last so it holds both sets.
        subscriptionIds = new ArrayList();
        oneTimeIds = new ArrayList();
        addSubscriptionIds(context);
        addPrefsIds(context);
        allIds = new ArrayList(subscriptionIds);
        allIds.addAll(oneTimeIds);
    }

    /**
     * Adds up to four non-empty subscription ids and two one-time ids from FeatureFlags, with no
     * duplicate checks.
     */
    private static void addSubscriptionIds(Context context) {
        if (!TextUtils.isEmpty(FeatureFlags.getMonthlySubscriptionId(context))){
            subscriptionIds.add(FeatureFlags.getMonthlySubscriptionId(context));
        }

        if (!TextUtils.isEmpty(FeatureFlags.getYearlySubscriptionId(context))){
            subscriptionIds.add(FeatureFlags.getYearlySubscriptionId(context));
        }

        if (!TextUtils.isEmpty( FeatureFlags.getPremiumSubscriptionId(context))){
            subscriptionIds.add(FeatureFlags.getPremiumSubscriptionId(context));
        }

        if (!TextUtils.isEmpty(FeatureFlags.getBundleSubscriptionId(context))){
            subscriptionIds.add(FeatureFlags.getBundleSubscriptionId(context));
        }
        if (!TextUtils.isEmpty(FeatureFlags.getOneTimeId())){
            oneTimeIds.add(FeatureFlags.getOneTimeId());
        }
        if (!TextUtils.isEmpty(FeatureFlags.getOneTimeIdAlt())){
            oneTimeIds.add(FeatureFlags.getOneTimeIdAlt());
        }
    }

    /**
     * Exact, case-sensitive match through List.contains; needs init to have run, since the list is
     * null before that.
     */
    public static boolean isOneTime(String sku) {
        return getOneTimeIds().contains(sku);
    }

    public static boolean isSubscription(String sku){
        return getSubscriptionIds().contains(sku);
    }

}
