/*
 * Holds one drawer row's title and numeric id, and reports itself as an ordinary TYPE_ITEM row
 * through the ListItem methods that DrawerAdapter reads to pick its layout, text and icon.
 */
package app.dialogs;

/**
 * Action item.
 */
public class ActionItem implements ListItem
{
    public ActionItem(final String title, final int groupId, final int itemId)
    {
        this.title = title;
        this.group = groupId;
        this.itemId = itemId;
    }

    /**
     * Get id
     */
    @Override
    public int getId()
    {
        return this.itemId;
    }

    /**
     * Get item title
     */
    @Override
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Get item type
     */
    @Override
    public ItemType getType()
    {
        return ItemType.TYPE_ITEM;
    }

    String title;
    int group, itemId;
}
