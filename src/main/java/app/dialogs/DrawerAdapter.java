/*
 * Backs the navigation drawer list with ActionItem and HeaderItem rows. reloadItems rebuilds the
 * whole list from WordLookup state and the app's edition checks, in a fixed order, then notifies
 * the list. getView picks a layout from each row's type and leaves header rows inert. It colors
 * each row's text and icon by whether the row's position equals selectedIndex, and looks up the
 * icon drawable by the row's id. Rows are drawn with the context cast to Activity, so the adapter
 * must be built with an Activity.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

import app.lookup.WordLookup;
import ui.theme.drawable.ThemeDrawables;

/**
 * Drawer list adapter
 */
public class DrawerAdapter extends BaseAdapter
{
    private List items;
    private Context context;
    /**
     * Defaults to 0, so the first row is drawn as selected until setSelectedIndex is called; that
     * setter does not refresh the list by itself.
     */
    private int selectedIndex;

    /**
     * Set only by addModeItem and read again by getView for the row with id 104.
     */
    private String modeLabel;

    /**
     * Constructor
     */
    public DrawerAdapter(final Context context, final List items)
    {
        // Uses the given list as it is; only the one-argument constructor calls reloadItems.
        this.items = items;
        this.context = context;
    }

    private void addAccountItem(final WordLookup lookup)
    {
        String title = lookup.getDrawerTitle();
        // Falls back to a fixed label when the lookup has no drawer title.
        if(title == null)
        {
            title = getLabel(R.string.X);
        }
        items.add(new ActionItem(title, 0, 101));
    }

    private void addOptionalItem()
    {
        items.add(new ActionItem(getLabel(R.string.Y), 0, 202));
    }

    private void addModeItem(final WordLookup lookup)
    {
        // The mode row exists only in the free edition. The checks below run in order and each
        // match overwrites modeLabel, so the last match wins; e.g. a build passing both the
        // local-install check and the last edition check shows R.string.M0.
        if(MSDictApp.isFreeEdition(context))
        {
            modeLabel = getLabel(R.string.Z);
            if(lookup.needsLocalInstall() == true)
            {
                modeLabel = getLabel(R.string.a0);
            }
            if(MSDictApp.isCollinsFreemium(context) == true)
            {
                modeLabel = getLabel(R.string.O0);
            }
            if(MSDictApp.isWordnet(context) == true)
            {
                modeLabel = getLabel(R.string.a0);
            }

            if(MSDictApp.isAmericanHeritagePlus(context) == true)
            {
                modeLabel = getLabel(R.string.M0);
            }
            items.add(new ActionItem(modeLabel, 0, 104));
        }
    }

    private void addSupportItem()
    {
        items.add(new ActionItem(getLabel(R.string.b0), 0, 504));
    }

    private void addSectionItem()
    {
        items.add(new ActionItem(getLabel(R.string.c0), 0, 100));
    }


    private void addRecentItem()
    {
        items.add(new ActionItem(getLabel(R.string.d0), 0, 201));
    }


    private void addSpacerHeader()
    {
        items.add(new HeaderItem("", 0));
    }

    private void addAboutItem()
    {
        items.add(new ActionItem(getLabel(R.string.e0), 0, 501));
    }

    private void addOptionalFeatureItem(final WordLookup lookup)
    {
        // Added only while the lookup reports a connection, so this row can appear or vanish on
        // each reload.
        if(lookup.isConnected() == true)
        {
            items.add(new ActionItem(getLabel(R.string.W), 0, 102));
        }
    }

    /**
     * Rate
     */
    private void addRateItem()
    {
        items.add(new ActionItem(getLabel(R.string.f0), 0, 301));
    }

    /**
     * Footer items
     */
    private void addFooterItems()
    {
        addAboutItem();
        addSupportItem();
    }


    private boolean shouldShowNotice(int position, View view)
    {
        // True only for the first row, when the promo applies and the dark theme is on.
        return position == 0 &&
                Notificator.shouldShowPromo(view.getContext()) &&
                ThemeActivity.isDarkTheme(view.getContext());
    }

    /**
     * Get count
     */
    @Override
    public int getCount()
    {
        return items.size();
    }

    /**
     * Get item
     */
    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Get item id
     */
    @Override
    public long getItemId(int position)
    {
        ListItem item = (ListItem) getItem(position);
        return item.getId();
    }

    /**
     * Get view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh view is inflated on every call; convertView is not reused.
        LayoutInflater vi = LayoutInflater.from(context);
        ListItem item = (ListItem) getItem(position);
        int layoutId = R.layout.z;
        String title = item.getTitle();

        switch(item.getType())
        {
            case TYPE_ITEM:
                layoutId = R.layout.z;
                // the mode item shows the label chosen in addModeItem
                if(item.getId() == 104)
                {
                    title = modeLabel;
                }
                break;
            case TYPE_HEADER:
                layoutId = R.layout.A;
                break;
            default:
                break;
        }
        View headerView = vi.inflate(layoutId, parent, false);
        // Header rows return right after inflation, so they get no text, color or icon.
        if(item.getType().equals(ListItem.ItemType.TYPE_HEADER))
        {
            headerView.setEnabled(false);
            headerView.setFocusable(false);
            headerView.setClickable(false);
            return headerView;
        }

        TextView textView = (TextView) headerView.findViewById(R.id.p0);
        TextView textBadge = (TextView) headerView.findViewById(R.id.q4);
        ImageView imageView = (ImageView) headerView.findViewById(R.id.n0);

        if(textView != null)
        {
            textView.setText(title);
            if(position == 0)
            {
                textView.setTypeface(null, Typeface.BOLD);
            }

            // The first row, with the promo active in a light theme, keeps its layout's text
            // color, and its icon's selected state is left alone.
            if(position == 0 && Notificator.shouldShowPromo(headerView.getContext()) && !shouldShowNotice(position, headerView))
            {
                // promo row keeps its default text color
            }
            else
            {
                // The comparison uses the row's position, not its id.
                if(position == getSelectedIndex())
                {
                    textView.setTextColor(ThemeDrawables.getDrawerSelectedRowTextColor((Activity) context));
                    if(imageView != null)
                    {
                        imageView.setSelected(true);
                    }
                }
                else
                {
                    textView.setTextColor(ThemeDrawables.getDrawerRowTextColor((Activity) context));
                    if(imageView != null)
                    {
                        imageView.setSelected(false);
                    }
                }
            }
        }
        // The icon is set even when the layout has no text view.
        if(imageView != null)
        {
            imageView.setImageDrawable(ThemeDrawables.getStateListDrawable((Activity) context, item.getId()));
        }

        return headerView;
    }


    public int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    /**
     * Get label by id
     */
    public String getLabel(int id)
    {
        return context.getString(id);
    }


    /**
     * Reload drawer items
     */
    public void reloadItems()
    {
        final WordLookup lookup = WordLookup.getInstance(context);
        // A new list replaces the old one, so a list passed to the two-argument constructor is not
        // used after a reload.
        items = new ArrayList();

        // add drawer items
        addModeItem(lookup);
        // Rows appear in call order: mode (free edition only), section, account, optional feature
        // (only while connected), optional, recent, rate, a blank header, then about and support.
        addSectionItem();
        addAccountItem(lookup);
        addOptionalFeatureItem(lookup);
        addOptionalItem();
        addRecentItem();
        addRateItem();
        addSpacerHeader();
        addFooterItems();

        this.notifyDataSetChanged();
    }

    public void setSelectedIndex(final int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public DrawerAdapter(final Context context)
    {
        this(context, new ArrayList());
        // Fills the drawer at once, so WordLookup must be usable for this context when the adapter
        // is built.
        reloadItems();
    }
}
