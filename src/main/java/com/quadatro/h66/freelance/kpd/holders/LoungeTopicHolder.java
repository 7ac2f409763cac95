/*
 * Tracks two separate sets of lounge topics, popular and latest, each kept as a list for order
 * plus a map keyed by topic id. Duplicates are rejected only within one set, so the same topic id
 * can sit in both. For each set, the appending and the indexed add methods share the same map
 * check, so an id already present is ignored whichever method is used. clearAll empties all four
 * collections together, and the lookups by id each scan only their own list.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.LoungeTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoungeTopicHolder {

    public static List<LoungeTopic> POPULAR_ITEMS = new ArrayList<LoungeTopic>();
    public static Map<String, LoungeTopic> POPULAR_ITEM_MAP = new HashMap<String, LoungeTopic>();

    public static List<LoungeTopic> LATEST_ITEMS = new ArrayList<LoungeTopic>();
    public static Map<String, LoungeTopic> LATEST_ITEM_MAP = new HashMap<String, LoungeTopic>();

    /**
     * An id that is already present leaves the stored topic as it was. Its fields are not
     * refreshed from the new object.
     */
    public static void addPopularItem(LoungeTopic item) {
        if(!POPULAR_ITEM_MAP.containsKey(item.getTopicId())) {
            POPULAR_ITEMS.add(item);
            POPULAR_ITEM_MAP.put(item.getTopicId(), item);
        }
    }

    /**
     * This works the same way as addPopularItem, but it only checks the latest map. A topic held
     * as popular is still added here.
     */
    public static void addLatestItem(LoungeTopic item) {
        if(!LATEST_ITEM_MAP.containsKey(item.getTopicId())) {
            LATEST_ITEMS.add(item);
            LATEST_ITEM_MAP.put(item.getTopicId(), item);
        }
    }

    /**
     * index must be between 0 and the list size. Out of range, the add throws before the map put,
     * so the list and the map stay in step.
     */
    public static void addPopularItem(LoungeTopic item, int index) {
        if(!POPULAR_ITEM_MAP.containsKey(item.getTopicId())) {
            POPULAR_ITEMS.add(index, item);
            POPULAR_ITEM_MAP.put(item.getTopicId(), item);
        }
    }

    /**
     * The same index range applies. Index 0 puts the topic at the top of the latest list.
     */
    public static void addLatestItem(LoungeTopic item, int index) {
        if(!LATEST_ITEM_MAP.containsKey(item.getTopicId())) {
            LATEST_ITEMS.add(index, item);
            LATEST_ITEM_MAP.put(item.getTopicId(), item);
        }
    }

    /**
     * The maps are cleared along with the lists. A map entry left behind would make later adds of
     * that id be silently skipped.
     */
    public static void clearAll()
    {
        POPULAR_ITEMS.clear();
        POPULAR_ITEM_MAP.clear();

        LATEST_ITEM_MAP.clear();
        LATEST_ITEMS.clear();
    }

    /**
     * Returns null when no popular topic matches, ignoring case.
     */
    public static LoungeTopic getPopularTopicFromID(String fId)
    {
        LoungeTopic returned = null;
        for (LoungeTopic item : POPULAR_ITEMS) {
            if (item.getTopicId().equalsIgnoreCase(fId)) {
                returned = item;
                break;
            }
        }
        return returned;
    }

    /**
     * Searches only LATEST_ITEMS, so a topic held only as popular returns null here.
     */
    public static LoungeTopic getLatestTopicFromID(String fId)
    {
        LoungeTopic returned = null;
        for (LoungeTopic item : LATEST_ITEMS) {
            if (item.getTopicId().equalsIgnoreCase(fId)) {
                returned = item;
                break;
            }
        }
        return returned;
    }
}
