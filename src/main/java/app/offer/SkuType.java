/*
 * Maps between SkuType values and store product ids. The ids come from FeatureFlags overrides and
 * from WordLookup values. loadSkus caches both sets in static fields, and fromSku checks an
 * incoming id against the cached overrides first, then against the WordLookup values. skuFor works
 * the other way, resolving each call fresh and preferring a non-empty override. fromSku depends on
 * loadSkus having run: until then every field is null, no equals test matches, and the result is
 * null.
 */
package app.offer;

import android.content.Context;
import android.text.TextUtils;

import app.flavor.FeatureFlags;
import app.lookup.WordLookup;

public enum SkuType {
    SubWeekly,
    SubMonthly, SubMonthlyPromo,
    SubQuarterly, SubQuarterlyPromo,
    SubYearly, SubYearlyPromo,
    OneTime, OneTimePromo,
    ;

    /**
     * These fields are filled from WordLookup by loadSkus. Several of them map to one type, so
     * more than one id resolves to SubYearly, SubYearlyPromo, SubMonthlyPromo or OneTimePromo.
     */
    static private String yearlyDefaultSku;
    static private String yearlyAltSku1;
    static private String yearlyAltSku2;
    static private String yearlyAltSku3;
    static private String yearlyPromoDefaultSku;
    static private String yearlyPromoAltSku1;
    static private String yearlyPromoAltSku2;

    static private String oneTimeFallbackSku;

    static private String oneTimePromoDefaultSku;
    static private String oneTimeDefaultSku;

    static private String monthlyDefaultSku;
    static private String monthlyPromoAltSku;
    static private String monthlyPromoDefaultSku;

    static private String quarterlySku;
    static private String quarterlyPromoSku;

    static private String weeklySku;
    static private String weeklyDefaultSku;

    /**
     * The override values cached by loadSkus; matchDefaultSku checks them before the WordLookup
     * ids.
     */
    private static String weeklyTestSku;
    private static String oneTimePromoSku;
    private static String yearlyPromoSku;
    private static String monthlySku;
    private static String yearlySku;

    /**
     * Each call overwrites every cached id. BillingHub.queryProducts calls this before each
     * product query.
     */
    public static void loadSkus(Context context) {
        weeklyTestSku = FeatureFlags.getWeeklyTestSkuOverride(context);
        monthlySku = FeatureFlags.getMonthlySkuOverride(context);
        yearlySku = FeatureFlags.getYearlySkuOverride(context);
        yearlyPromoSku = FeatureFlags.getYearlyPromoSkuOverride(context);
        weeklySku = FeatureFlags.getWeeklySkuOverride();
        oneTimePromoSku = FeatureFlags.getOneTimePromoSkuOverride();

        WordLookup dict = WordLookup.getInstance(context);
        weeklyDefaultSku = dict.getUnzipDir();

        monthlyDefaultSku = dict.getDictSubtitle();
        monthlyPromoAltSku = dict.getDictLabel();
        monthlyPromoDefaultSku = dict.getDictUrl();

        quarterlySku = dict.getDownloadUrl();
        quarterlyPromoSku = dict.getDictFileName();

        yearlyDefaultSku = dict.getDataPath();
        yearlyAltSku1 = dict.getIndexUrl();
        yearlyAltSku2 = dict.getTempPath();
        yearlyAltSku3 = dict.getDictVersionText();
        yearlyPromoDefaultSku = dict.getCachePath();
        yearlyPromoAltSku1 = dict.getDictNameForUi();
        yearlyPromoAltSku2 = dict.getDictStatus();

        oneTimeDefaultSku = dict.getOneTimeSku();
        oneTimePromoDefaultSku = dict.getMetaPath();
        oneTimeFallbackSku = dict.getCacheSizeLabel(context);
    }

    /**
     * Returns the override when it is non-empty, otherwise a WordLookup value. SubQuarterly and
     * SubQuarterlyPromo have no override. SubMonthlyPromo has no case and reaches the final null.
     */
    public static String skuFor(Context context, SkuType skuType) {
        WordLookup dict = WordLookup.getInstance(context);
        switch (skuType) {
            case SubWeekly:
                if (!TextUtils.isEmpty(FeatureFlags.getWeeklyTestSkuOverride(context))) {
                    return FeatureFlags.getWeeklyTestSkuOverride(context);
                }
                return dict.getUnzipDir();
            case SubMonthly:
                if (!TextUtils.isEmpty(FeatureFlags.getMonthlySkuOverride(context))) {
                    return FeatureFlags.getMonthlySkuOverride(context);
                }
                return dict.getDictUrl();
            case SubQuarterly:
                return dict.getDownloadUrl();
            case SubQuarterlyPromo:
                return dict.getDictFileName();
            case SubYearly:
                if (!TextUtils.isEmpty(FeatureFlags.getYearlySkuOverride(context))) {
                    return FeatureFlags.getYearlySkuOverride(context);
                }
                return dict.getTempPath();
            case SubYearlyPromo:
                String skuOverride = FeatureFlags.getYearlyPromoSkuOverride(context);
                return TextUtils.isEmpty(skuOverride)
                        ? dict.getDictNameForUi()
                        : skuOverride;
            case OneTime:
                if (!TextUtils.isEmpty(FeatureFlags.getWeeklySkuOverride())) {
                    return FeatureFlags.getWeeklySkuOverride();
                }
                return dict.getOneTimeSku();
            case OneTimePromo:
                skuOverride = FeatureFlags.getOneTimePromoSkuOverride();
                return TextUtils.isEmpty(skuOverride)
                        ? dict.getLookupHint(context)
                        : skuOverride;
        }
        return null;
    }

    /**
     * Compares with sku.equals, so a null cached field never matches. The first matching branch
     * wins.
     */
    private static SkuType matchDefaultSku(String sku) {
        if (sku.equals(weeklyTestSku)) {
            return SubWeekly;
        } else if (sku.equals(monthlySku)) {
            return SubMonthly;
        } else if (sku.equals(yearlySku)) {
            return SubYearly;
        } else if (sku.equals(yearlyPromoSku)) {
            return SubYearlyPromo;
        } else if (sku.equals(weeklySku)) {
            return OneTime;
        } else if (sku.equals(oneTimePromoSku)) {
            return OneTimePromo;
        } else {
            return null;
        }
    }

    /**
     * Branch order decides the type when two cached fields hold the same string. For example, an
     * id equal to both quarterlySku and yearlyDefaultSku yields SubQuarterly.
     */
    private static SkuType matchFallbackSku(String sku) {
        SkuType skuType;
        if (sku.equals(weeklyDefaultSku)) {
            skuType = SubWeekly;
        } else if (sku.equals(monthlyDefaultSku)) {
            skuType = SubMonthly;
        } else if (sku.equals(monthlyPromoAltSku) || sku.equals(monthlyPromoDefaultSku)) {
            skuType = SkuType.SubMonthlyPromo;
        } else if (sku.equals(quarterlySku)) {
            skuType = SkuType.SubQuarterly;
        } else if (sku.equals(quarterlyPromoSku)) {
            skuType = SkuType.SubQuarterlyPromo;
        } else if (sku.equals(yearlyDefaultSku) || sku.equals(yearlyAltSku1) || sku.equals(yearlyAltSku2) || sku.equals(yearlyAltSku3)) {
            skuType = SubYearly;
        } else if (sku.equals(yearlyPromoDefaultSku) || sku.equals(yearlyPromoAltSku1) || sku.equals(yearlyPromoAltSku2)) {
            skuType = SkuType.SubYearlyPromo;
        } else if (sku.equals(oneTimeDefaultSku)) {
            skuType = OneTime;
        } else if (sku.equals(oneTimePromoDefaultSku) || sku.equals(oneTimeFallbackSku)) {
            skuType = OneTimePromo;
        } else {
            skuType = null;
        }
        return skuType;
    }

    /**
     * A null or empty id gives null. An id equal to both an override and a WordLookup value gets
     * the override's type, since matchDefaultSku is tried first.
     */
    public static SkuType fromSku(String sku) {
        if (!TextUtils.isEmpty(sku)) {
            SkuType skuType = matchDefaultSku(sku);
            if (skuType == null) {
                skuType = matchFallbackSku(sku);
            }
            return skuType;
        }
        return null;
    }

}
