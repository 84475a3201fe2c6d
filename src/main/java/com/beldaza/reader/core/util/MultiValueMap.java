/*
 * Maps each key to a LinkedList of values, creating the list on the first put and dropping the key
 * when its last value is removed, so a key is present only while it has values. The keys list
 * would record keys in first-insert order, but the constructor passes false, so it stays null and
 * the keys branches are skipped unless a subclass sets it.
 */
package com.beldaza.reader.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MultiValueMap<K,V> {
    protected Map<K,LinkedList<V>> map;
    protected ArrayList<K> keys;

    public MultiValueMap() {
        map = new HashMap<K,LinkedList<V>>();
        enableKeyTracking(false);
    }

    /**
     * keys ordered by insert date ascending
     * @param track
     */
    private void enableKeyTracking(boolean track) {
        if(track) {
            keys = new ArrayList<K>();
        }
    }

    public void clear() {
        map.clear();
        if(keys != null) {
            keys.clear();
        }
    }

    public void put(K key, V item) {
        LinkedList<V> list = map.get(key);
        if(list == null) {
            list = new LinkedList<V>();
            list.add(item);
            map.put(key, list);
            if(keys != null) {
                keys.add(key);
            }
        }
        else {
            list.add(item);
        }
    }

    /**
     * Returns true if the key/item pair was found and removed.
     * @param key
     * @param item
     * @return
     */
    public boolean remove(K key, V item) {
        LinkedList<V> list = map.get(key);
        if(list == null) {
            return false;
        }
        boolean ret = list.remove(item);
        // Dropping the emptied list means get returns null, not an empty list, for a key with no
        // values left.
        if(list.isEmpty()) {
            map.remove(key);
            if (keys != null) {
                keys.remove(key);
            }
        }
        return ret;
    }

    /**
     * Returns the live list, so changes through it alter this map directly; null for an unknown
     * key.
     */
    public LinkedList<V> get(K key) {
        return map.get(key);
    }

    /**
     * A copy of the map, key to list of items.
     */
    public HashMap<K,LinkedList<V>> toMap() {
        // Copies only the outer map; the value lists are still shared with this map.
        return new HashMap<K,LinkedList<V>>(map);
    }

    public Map<K,LinkedList<V>> getMap() {
        return map;
    }
}
