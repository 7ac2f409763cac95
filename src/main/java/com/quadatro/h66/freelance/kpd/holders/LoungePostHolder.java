/*
 * Keeps lounge posts in memory as static shared state: a list that sets the display order and a
 * map keyed by post id that rejects duplicates. Both add methods skip a post whose id is already
 * held and leave the stored post unchanged.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.LoungePost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoungePostHolder {

    public static List<LoungePost> ITEMS = new ArrayList<LoungePost>();

    public static Map<String, LoungePost> ITEM_MAP = new HashMap<String, LoungePost>();

    public static void addItem(LoungePost item) {
        if(!ITEM_MAP.containsKey(item.getPostId())) {
            ITEMS.add(item);
            ITEM_MAP.put(item.getPostId(), item);
        }
    }

    /**
     * index must lie between 0 and size inclusive. Outside that range, ArrayList.add throws before
     * the map is touched, so the two collections stay consistent.
     */
    public static void addItem(LoungePost item, int index) {
        if(!ITEM_MAP.containsKey(item.getPostId())) {
            ITEMS.add(index, item);
            ITEM_MAP.put(item.getPostId(), item);
        }
    }

    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * Scans the list with a case-insensitive match instead of using the exact-key map. Returns
     * null if nothing matches.
     */
    public static LoungePost getPostFromID(String fId)
    {
        LoungePost returned = null;
        for (LoungePost item : ITEMS) {
            if (item.getPostId().equalsIgnoreCase(fId)) {
                returned = item;
                break;
            }
        }
        return returned;
    }
}
