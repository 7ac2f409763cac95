/*
 * Keeps notifications in memory as static shared state: a list for display order and a map keyed
 * by notification id. Both add methods skip an id that is already present, so the list and the map
 * hold the same set. Lookup by id scans the list and ignores case.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationHolder {

    public static List<Notification> ITEMS = new ArrayList<Notification>();

    public static Map<String, Notification> ITEM_MAP = new HashMap<String, Notification>();

    public static void addItem(Notification item) {
        if(!ITEM_MAP.containsKey(item.getNotificationId())) {
            ITEMS.add(item);
            ITEM_MAP.put(item.getNotificationId(), item);
        }
    }

    /**
     * The index must be from 0 to the size. Inserting shifts later notifications down by one.
     */
    public static void addItem(Notification item, int index) {
        if(!ITEM_MAP.containsKey(item.getNotificationId())) {
            ITEMS.add(index, item);
            ITEM_MAP.put(item.getNotificationId(), item);
        }
    }

    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * Returns the first notification whose id matches ignoring case, or null if none does.
     */
    public static Notification getNotificationFromID(String fId)
    {
        Notification returned = null;
        for (Notification item : ITEMS) {
            if (item.getNotificationId().equalsIgnoreCase(fId)) {
                returned = item;
                break;
            }
        }
        return returned;
    }
}
