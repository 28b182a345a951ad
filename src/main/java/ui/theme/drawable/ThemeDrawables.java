/*
 * Static helpers that turn an activity's theme attributes into drawables, colours and state lists.
 * resolveDrawable and resolveColor resolve an attribute through the activity theme and load the
 * resource it references. createRoundedDrawable and createPressedSelector build GradientDrawables
 * with corner radii converted from dp, and RippleHelper lays a light-gray ripple over such a
 * shape. Most public getters are one-line aliases that pick an attribute or call another getter,
 * so a theme change usually means editing an attribute mapping. The resolve paths return null or 0
 * for a null activity, but getters that call activity.getResources() directly need a non-null
 * activity.
 */
package ui.theme.drawable;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

import app.dialogs.ThemeActivity;

import app.util.DisplayUtils;

public abstract class ThemeDrawables {
    /**
     * Builds a new ripple on each call, over a 2 dp rounded shape filled with buttonSurfaceColor.
     */
    public static @Nullable
    Drawable getButtonRipple(Activity activity) {
        return getRippleDrawable(activity, R.attr.buttonSurfaceColor);
    }

    /**
     * Picks the dark logo when ThemeActivity reports a dark theme, and the white logo otherwise.
     * There is no null check, so the activity must be non-null.
     */
    public static @Nullable
    Drawable getIconDrawable(Activity activity) {
        return activity.getResources().getDrawable(
                ThemeActivity.isDarkTheme(activity) ? R.drawable.connect_logo_dark
                        : R.drawable.connect_logo_white);
    }

    /**
     * The ripple colour is fixed at light gray and does not follow the theme.
     */
    public abstract static class RippleHelper {
        /**
         * RippleDrawable takes the content layer second and the mask third. The ripple is bounded
         * by the mask's shape, while shape is what shows at rest.
         */
        public static Drawable createRipple(int surfaceAttr, Drawable shape) {
            int clickColor = Color.LTGRAY;
            return new RippleDrawable(ColorStateList.valueOf(clickColor),
                    shape,
                    createRoundedBackground(surfaceAttr));
        }

        /**
         * The eight radii are an x and y pair for each of the four corners, each 3 raw pixels;
         * unlike createRoundedDrawable, no dp conversion is done. With no inset or inner radii,
         * RoundRectShape draws a solid rounded rectangle filled with the given int used as a
         * colour.
         */
        private static Drawable createRoundedBackground(int fillColor) {
            float[] radii = new float[8];
            Arrays.fill(radii, 3);
            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
            ShapeDrawable roundRectDrawable = new ShapeDrawable(roundRectShape);
            Paint paint = roundRectDrawable.getPaint();
            paint.setColor(fillColor);
            return roundRectDrawable;
        }
    }

    /**
     * The visible content is a 2 dp rounded rectangle filled with the colour resolved from
     * surfaceAttr.
     */
    public static Drawable getRippleDrawable(Activity activity, int surfaceAttr) {
        return RippleHelper.createRipple(
                surfaceAttr,
                ThemeDrawables.createRoundedDrawable(activity, surfaceAttr, 2));
    }

    public static @Nullable
    Drawable getHomeIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.homeIcon);
    }

    /**
     * With a null activity it still returns a GradientDrawable, but with no colour and no corner
     * radius, rather than null.
     */
    public static Drawable createRoundedDrawable(Activity activity, int surfaceAttr, int radius) {
        GradientDrawable shape = new GradientDrawable();
        if (activity != null) {
            shape.setCornerRadius(DisplayUtils.dpToPx(radius));
            shape.setColor(resolveColor(activity, surfaceAttr));
        }
        return shape;
    }

    public static @Nullable
    Drawable getListDivider(Activity activity) {
        return resolveDrawable(activity, R.attr.listDivider);
    }

    public static @Nullable
    Drawable getForwardIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.forwardIcon);
    }

    public static @Nullable
    Drawable getBackIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.backIcon);
    }

    public static @Nullable
    Drawable getToolbarBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.toolbarBackground);
    }

    public static @Nullable
    Drawable getToolbarShadow(Activity activity) {
        return resolveDrawable(activity, R.attr.toolbarShadow);
    }

    public static @Nullable
    Drawable getSearchBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.searchBackground);
    }

    public static @Nullable
    Drawable getSearchIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.searchIcon);
    }

    public static @Nullable
    Drawable getClearIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.clearIcon);
    }

    public static @Nullable
    Drawable getMenuIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.menuIcon);
    }

    public static int getPrimaryTextColor(Activity activity) {
        return resolveColor(activity, R.attr.primaryTextColor);
    }

    public static int getSecondaryTextColor(Activity activity) {
        return resolveColor(activity, R.attr.secondaryTextColor);
    }

    public static int getHintTextColor(Activity activity) {
        return resolveColor(activity, R.attr.hintTextColor);
    }

    public static int getDividerColor(Activity activity) {
        return resolveColor(activity, R.attr.dividerColor);
    }

    public static int getAccentColor(Activity activity) {
        return resolveColor(activity, R.attr.accentColor);
    }
    public static int getHighlightColor(Activity activity) {
        return resolveColor(activity, R.attr.highlightColor);
    }
    public static int getLinkColor(Activity activity) {
        return resolveColor(activity, R.attr.linkColor);
    }

    public static int getIconTintColor(Activity activity) {
        return resolveColor(activity, R.attr.iconTintColor);
    }

    /**
     * Reads the same attribute as getHighlightColor, so both return the same colour.
     */
    public static int getSelectionColor(Activity activity) {
        return resolveColor(activity, R.attr.highlightColor);
    }

    public static int getErrorColor(Activity activity) {
        return resolveColor(activity, R.attr.errorColor);
    }

    public static @Nullable
    Drawable getCardRipple(Activity activity) {
        return getRippleDrawable(activity, R.attr.cardSurfaceColor);
    }

    public static @Nullable
    Drawable getChipRipple(Activity activity) {
        return getRippleDrawable(activity, R.attr.chipSurfaceColor);
    }

    public static @Nullable
    Drawable getItemRipple(Activity activity) {
        return getRippleDrawable(activity, R.attr.cardSurfaceColor);
    }

    public static @Nullable
    Drawable getToolbarRipple(Activity activity) {
        return getRippleDrawable(activity, R.attr.toolbarSurfaceColor);
    }

    /**
     * Reads typedValue.data directly instead of loading value.resourceId as resolveColor does.
     * Because references are followed, the attribute can hold either a literal colour or a colour
     * reference. A null activity gives 0.
     */
    public static int getStatusBarColor(Activity activity) {
        int ret = 0;
        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.statusBarColor, typedValue, true);
            ret = typedValue.data;
        }
        return ret;
    }

    /**
     * Follows the same pattern as getStatusBarColor, with navigationBarColor.
     */
    public static int getNavigationBarColor(Activity activity) {
        int ret = 0;
        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.navigationBarColor, typedValue, true);
            ret = typedValue.data;
        }
        return ret;
    }

    /**
     * References are followed, and the final resource id is loaded as a drawable. The attribute
     * must be defined and name a drawable resource. Otherwise resourceId stays 0 and getDrawable
     * throws Resources.NotFoundException.
     */
    private static Drawable resolveDrawable(Activity activity, int surfaceAttr) {
        Drawable ret = null;
        if (activity != null) {
            final TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(surfaceAttr, value, true);
            ret = activity.getResources().getDrawable(value.resourceId);
        }
        return ret;
    }


    /**
     * Loads the colour by value.resourceId, so the attribute must reference a colour resource; a
     * literal colour value carries no resource id to load. A null activity gives 0.
     */
    private static int resolveColor(Activity activity, int attrColor) {
        int color = 0;
        if (activity != null) {
            final TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(attrColor, value, true);
            color = activity.getResources().getColor(value.resourceId);
        }
        return color;
    }

    /**
     * Uses 5 dp corners, where getSelector uses square corners.
     */
    public static StateListDrawable getPressedSelector(Activity activity, int normalSurfaceAttr, int selectSurfaceAttr) {
        return ThemeDrawables.createPressedSelector(
                activity,
                normalSurfaceAttr,
                selectSurfaceAttr,
                5);
    }

    public static StateListDrawable getSelector(Activity activity, int normalColorAttr, int selectColorAttr) {
        return ThemeDrawables.createPressedSelector(
                activity,
                normalColorAttr,
                selectColorAttr,
                0);
    }

    /**
     * StateListDrawable uses the first entry whose state set matches the view. The empty set
     * matches every state, so the pressed entry must be added first or it would never show. For
     * example, a pressed view matches {state_pressed} and draws pressedShape, and any other view
     * falls through to normalShape. A null activity gives null.
     */
    public static StateListDrawable createPressedSelector(Activity activity, int normalSurfaceAttr, int selectSurfaceAttr, int radius) {
        if (activity != null) {
            GradientDrawable normalShape = new GradientDrawable();
            GradientDrawable pressedShape = new GradientDrawable();
            normalShape.setCornerRadius(DisplayUtils.dpToPx(radius));
            pressedShape.setCornerRadius(DisplayUtils.dpToPx(radius));

            int colorNormal = resolveColor(activity, normalSurfaceAttr);
            int colorSelected = resolveColor(activity, selectSurfaceAttr);

            normalShape.setColor(colorNormal);
            pressedShape.setColor(colorSelected);

            StateListDrawable items = new StateListDrawable();
            items.addState(new int[]{
                    android.R.attr.state_pressed
            }, pressedShape);
            items.addState(new int[]{}, normalShape);
            return items;
        }
        return null;
    }

    public static StateListDrawable getListItemSelector(Activity activity) {
        return getSelector(activity, R.attr.listItemNormalColor, R.attr.listItemPressedColor);
    }

    public static StateListDrawable getFlatButtonSelector(Activity activity) {
        return ThemeDrawables.getSelector(activity, R.attr.flatButtonNormalColor, R.attr.flatButtonPressedColor);
    }

    public static StateListDrawable getTabSelector(Activity activity) {
        return ThemeDrawables.getPressedSelector(activity, R.attr.tabNormalColor, R.attr.tabPressedColor);
    }

    public static StateListDrawable getHeaderSelector(Activity activity) {
        return ThemeDrawables.getPressedSelector(activity, R.attr.headerNormalColor, R.attr.headerPressedColor);
    }

    /**
     * The enabled entry comes first, for the same first-match reason as in createPressedSelector.
     * A view without state_enabled gets the disabled icon.
     */
    public static StateListDrawable getActionIconSelector(Activity activity) {
        StateListDrawable ret = new StateListDrawable();
        Drawable enabled, disabled;
        enabled = resolveDrawable(activity, R.attr.actionIconEnabled);
        disabled = resolveDrawable(activity, R.attr.actionIconDisabled);

        ret.addState(new int[]{android.R.attr.state_enabled}, enabled);
        ret.addState(new int[]{}, disabled);
        return ret;
    }

    /**
     * Same layout as getActionIconSelector, using the navigation icon attributes.
     */
    public static StateListDrawable getNavigationIconSelector(Activity activity) {
        StateListDrawable ret = new StateListDrawable();
        Drawable enabled, disabled;
        enabled = resolveDrawable(activity, R.attr.navigationIconEnabled);
        disabled = resolveDrawable(activity, R.attr.navigationIconDisabled);

        ret.addState(new int[]{android.R.attr.state_enabled}, enabled);
        ret.addState(new int[]{}, disabled);
        return ret;
    }

    // Picks a selected/normal drawable pair by code; other codes give an empty selector.
    public static StateListDrawable getStateListDrawable(Activity activity, int drawableCode) {
        StateListDrawable ret = new StateListDrawable();

        // Each listed case adds its Selected drawable under state_selected, then its Normal
        // drawable as the fallback. For example, code 201 shows stateIcon201Selected once the view
        // is set selected, and stateIcon201Normal otherwise.
        switch (drawableCode) {

            case 100: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon100Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon100Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 101: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon101Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon101Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 102: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon102Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon102Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 104: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon104Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon104Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 201: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon201Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon201Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }


            case 202: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon202Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon202Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 301: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon301Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon301Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 402: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon402Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon402Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 501: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon501Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon501Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 502: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon502Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon502Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 503: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon503Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon503Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }

            case 504: {
                Drawable selected = resolveDrawable(activity, R.attr.stateIcon504Selected);
                Drawable normal = resolveDrawable(activity, R.attr.stateIcon504Normal);

                ret.addState(new int[]{android.R.attr.state_selected}, selected);
                ret.addState(new int[]{}, normal);
                break;
            }
        }

        // For a code no case lists, the state list has no entries and draws nothing.
        return ret;
    }

    public static @Nullable
    Drawable getPopupBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.popupBackground);
    }

    public static @Nullable
    Drawable getPanelBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.panelBackground);
    }

    public static @Nullable
    Drawable getFlatButtonBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.flatButtonBackground);
    }

    public static @Nullable
    Drawable getDialogBackground(Activity activity) {
        return resolveDrawable(activity, R.attr.dialogBackground);
    }

    /**
     * Alias for getIconDrawable, so it also picks between the dark and white logos.
     */
    public static @Nullable
    Drawable getIcon(Activity activity) {
        return getIconDrawable(activity);
    }

    /**
     * The previous and next arrows reuse the back and forward icon attributes.
     */
    public static @Nullable
    Drawable getPrevArrowDrawable(Activity activity) {
        return getBackIcon(activity);
    }

    public static @Nullable
    Drawable getNextArrowDrawable(Activity activity) {
        return getForwardIcon(activity);
    }

    /**
     * Several text colours below are aliases: generic and drawer-row text use primaryTextColor,
     * and selected drawer rows and folder text use accentColor.
     */
    public static int getTextColor(Activity activity) {
        return getPrimaryTextColor(activity);
    }

    public static int getDrawerRowTextColor(Activity activity) {
        return getPrimaryTextColor(activity);
    }

    public static int getDrawerSelectedRowTextColor(Activity activity) {
        return getAccentColor(activity);
    }

    public static int getFolderTextColor(Activity activity) {
        return getAccentColor(activity);
    }

    /**
     * A row in the given colour attribute, pressed in the list's pressed colour.
     */
    public static StateListDrawable getAttrBackground(Activity activity, int colorAttr) {
        return getSelector(activity, colorAttr, R.attr.listItemPressedColor);
    }

    public static StateListDrawable getButtonSelector(Activity activity) {
        return getFlatButtonSelector(activity);
    }

    /**
     * Uses the same attributes as getFlatButtonSelector, but with 5 dp rounded corners where that
     * one has square corners.
     */
    public static StateListDrawable getRoundedFlatButtonSelector(Activity activity) {
        return getPressedSelector(activity, R.attr.flatButtonNormalColor, R.attr.flatButtonPressedColor);
    }

    public static StateListDrawable getBannerSelector(Activity activity) {
        return getHeaderSelector(activity);
    }

    public static @Nullable
    Drawable getButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    public static @Nullable
    Drawable getPromoButtonBackground(Activity activity) {
        // Uses accentColor as the surface attribute, so the promo button is the only ripple here
        // built from the accent.
        return getRippleDrawable(activity, R.attr.accentColor);
    }

    // Text-size menu item: the action icon, enabled while the size popup is open

    public static @Nullable
    Drawable getTextSizeIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.actionIconDisabled);
    }

    /**
     * Returns the enabled action icon, so while the size popup is open the text-size item reads as
     * active.
     */
    public static @Nullable
    Drawable getTextSizeActiveIcon(Activity activity) {
        return resolveDrawable(activity, R.attr.actionIconEnabled);
    }

    // Bookmark menu item and the bookmark list's check boxes, from the platform's drawables

    public static Drawable getBookmarkIcon(Activity activity) {
        // These go straight to the platform resources and do not read the theme, so they look the
        // same in every theme. The activity must be non-null.
        return activity.getResources().getDrawable(android.R.drawable.btn_star_big_off);
    }

    public static Drawable getBookmarkedIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.btn_star_big_on);
    }

    public static Drawable getCheckedBackground(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.checkbox_on_background);
    }

    public static Drawable getUncheckedBackground(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.checkbox_off_background);
    }

    // Promo cards: each card's icon, and a button in the button colour with text in the card's
    // colour

    public static Drawable getAudioIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.ic_lock_silent_mode_off);
    }

    public static Drawable getStartTrialIcon(Activity activity) {
        // Shares its platform drawable with getBookmarkedIcon.
        return activity.getResources().getDrawable(android.R.drawable.btn_star_big_on);
    }

    public static Drawable getSubscribeIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.ic_menu_agenda);
    }

    public static Drawable getAdsIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public static Drawable getThesaurusIcon(Activity activity) {
        return activity.getResources().getDrawable(android.R.drawable.ic_menu_sort_alphabetically);
    }

    /**
     * Each promo card background calls getButtonRipple, which builds a new ripple every time, so
     * no two buttons share ripple state.
     */
    public static @Nullable
    Drawable getAudioButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    public static @Nullable
    Drawable getStartTrialButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    public static @Nullable
    Drawable getSubscribeButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    public static @Nullable
    Drawable getAdsButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    public static @Nullable
    Drawable getTrialButtonBackground(Activity activity) {
        return getButtonRipple(activity);
    }

    // The card buttons sit on the button surface, so their text takes the theme's text colour (the
    // pale card colours are unreadable there).

    public static int getAudioButtonTextColor(Activity activity) {
        // All five card button text colours resolve primaryTextColor, so they change together with
        // the theme.
        return resolveColor(activity, R.attr.primaryTextColor);
    }

    public static int getStartTrialButtonTextColor(Activity activity) {
        return resolveColor(activity, R.attr.primaryTextColor);
    }

    public static int getSubscribeButtonTextColor(Activity activity) {
        return resolveColor(activity, R.attr.primaryTextColor);
    }

    public static int getAdsButtonTextColor(Activity activity) {
        return resolveColor(activity, R.attr.primaryTextColor);
    }

    public static int getTrialButtonTextColor(Activity activity) {
        return resolveColor(activity, R.attr.primaryTextColor);
    }

}
