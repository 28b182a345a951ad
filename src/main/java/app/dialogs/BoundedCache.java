/*
 * Keeps CachedImage entries by string key, with a running total of their size hints capped at
 * maxSize. The keys vector holds access order, oldest first, and both put and update move a key to
 * the newest end. When an incoming size would push the total past the cap, evictFor walks keys
 * from the oldest and calls clearObject on each entry. The entries stay in the table, but their
 * objects are released and their sizes leave the total. put, update and containsKey lock on the
 * entries table.
 */
package app.dialogs;

import java.util.Hashtable;
import java.util.Vector;

public class BoundedCache
{
    /**
     * The 2 MiB default is always replaced by the constructor's size argument.
     */
    private int maxSize = 2 * 1024 * 1024;
    private int currentSize = 0;
    private Vector keys;
    private Hashtable entries;

    public BoundedCache(int size)
    {
        keys = new Vector();
        entries = new Hashtable();
        maxSize = size;
        currentSize = 0;
    }

    @SuppressWarnings("unchecked")
    public void put(String key, CachedImage entry)
    {
        synchronized (entries)
        {
            // Taken out first, so evictFor cannot subtract its size a second time.
            CachedImage old = (CachedImage) entries.remove(key);
            if (old != null)
                currentSize -= old.getSizeHint();
            if (entry != null)
            {
                evictFor(entry.getSizeHint());
                currentSize += entry.getSizeHint();
            }
            // Drops any earlier position of the key so that it is added back once, at the newest
            // end.
            for (int i = 0; i < keys.size(); i++)
                if (((String) keys.elementAt(i)).compareTo(key) == 0)
                    keys.removeElementAt(i);
            keys.addElement(key);
            if (entry != null)
                entries.put(key, entry);
            else
                entries.remove(key);
        }
    }

    public boolean containsKey(Object key)
    {
        synchronized (entries)
        {
            return entries.containsKey(key);
        }
    }

    // frees the oldest entries' objects until size more fits
    void evictFor(int size)
    {
        // Stops as soon as the total plus the new size fits, or when every key has been visited;
        // e.g. with max 100, total 90 and size 30, it clears the oldest entries until the total is
        // at most 70.
        for (int i = 0; i < keys.size() && (currentSize + size) > maxSize; i++)
        {
            String key = (String) keys.elementAt(i);
            CachedImage entry = (CachedImage) entries.get(key);
            // Skips keys with no table entry and entries whose size hint is 0 or less, since they
            // free nothing.
            if (entry != null && entry.getSizeHint() > 0)
            {
                currentSize -= entry.getSizeHint();
                entry.clearObject();
            }
        }
    }

    public CachedImage get(String key)
    {
        return (CachedImage) entries.get(key);
    }
    
    public boolean isFull()
    {
        return (currentSize >= maxSize);
    }

    @SuppressWarnings("unchecked")
    public void update(String key, Object obj, int width, int height, int sizeHint)
    {
        synchronized (entries)
        {
            CachedImage entry = (CachedImage) entries.get(key);
            if (entry != null)
            {
                // Here sizeHint is the new object's size, and room is made for it before the
                // entry's old size is taken off the total.
                evictFor(sizeHint);
                currentSize -= entry.getSizeHint();
                // Cleared first, so toggleObject stores the new object even over a loaded one.
                entry.clearObject();
                entry.toggleObject(obj);
                entry.setWidth(width);
                entry.setHeight(height);
                entry.setSizeHint(sizeHint);
                entry.setObjectSet(true);
                currentSize += entry.getSizeHint();

                for (int i = 0; i < keys.size(); i++)
                    if (((String) keys.elementAt(i)).compareTo(key) == 0)
                        keys.removeElementAt(i);
                keys.addElement(key);
            }
        }
    }
}
