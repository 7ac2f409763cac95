/*
 * Builds a fixed navigation menu once, in a static initializer, when the class loads. ITEMS gives
 * the display order and ITEM_MAP looks an entry up by its string id. Each entry pairs a label with
 * an Android drawable resource id.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuItemHolder {

    public static List<Item> ITEMS = new ArrayList<Item>();

    public static Map<String, Item> ITEM_MAP = new HashMap<String, Item>();

    static {
        // Insertion order, not id value, sets the menu order. That is why "5" (Settings) and "6"
        // (About) appear after "7" and "8". Code that matches entries by id is unaffected by this
        // order.
        addItem(new Item("2", "Answered Questions", R.drawable.ic_textsms_grey600_24dp));

        addItem(new Item("3", "Invite People", R.drawable.ic_email_grey600_24dp));

        addItem(new Item("4", "Profile", R.drawable.ic_person_grey600_24dp));

        addItem(new Item("7", "Send Feedback and Support", R.drawable.ic_sms_failed_grey600_24dp));

        addItem(new Item("8", "Rate Kangpe For Doctors", R.drawable.ic_star_grey600_24dp));

        addItem(new Item("5", "Settings", R.drawable.ic_settings_grey600_24dp));

        addItem(new Item("6", "About", R.drawable.ic_info_grey600_24dp));
    }

    /**
     * There is no duplicate check. Every id added in the static block is distinct.
     */
    private static void addItem(Item item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * icon holds a drawable resource id from R. toString returns the label, so anything that
     * renders an item through toString shows its text.
     */
    public static class Item {
        public String id;
        public String content;
        public int icon;

        public Item(String id, String content, int icon) {
            this.id = id;
            this.content = content;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
