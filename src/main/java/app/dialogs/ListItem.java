/*
 * List entries expose an id, a title and an item-or-header type.
 */
package app.dialogs;

public interface ListItem {

    public enum ItemType {
        TYPE_ITEM,
        TYPE_HEADER;
    }

    int getId();
    String getTitle();
    ItemType getType();
}
