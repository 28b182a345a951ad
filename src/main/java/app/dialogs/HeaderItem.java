package app.dialogs;

/**
 * Header item
 */
public class HeaderItem implements ListItem
{
    /**
     * The group id doubles as the item id. Headers always report TYPE_HEADER.
     */
    public HeaderItem(final String title, final int groupId)
    {
        this.title = title;
        this.itemId = groupId;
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
        return ItemType.TYPE_HEADER;
    }

    String title;
    int itemId;
}
