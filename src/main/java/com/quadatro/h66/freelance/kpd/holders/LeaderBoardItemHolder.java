/*
 * Holds leaderboard entries as static shared state: a list in insertion order and a map keyed by
 * id. addItem drops any entry whose id is already present, so the list and the map stay in step.
 */
package com.quadatro.h66.freelance.kpd.holders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderBoardItemHolder {

    public static List<LeaderBoardItem> ITEMS = new ArrayList<LeaderBoardItem>();

    public static Map<String, LeaderBoardItem> ITEM_MAP = new HashMap<String, LeaderBoardItem>();

    public static void addItem(LeaderBoardItem item) {
        if(!ITEM_MAP.containsKey(item.id)) {
            ITEMS.add(item);
            ITEM_MAP.put(item.id, item);
        }
    }

    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * All values are kept as strings. Rank and points are never parsed here.
     */
    public static class LeaderBoardItem {
        public String id;
        public String rank;
        public String docName;
        public String imgUrl;
        public String points;

        /**
         * Parameter order differs from field order: rank comes second, then name, points and
         * imgUrl. Because every argument is a String, swapped arguments still compile.
         */
        public LeaderBoardItem(String id, String rank, String name, String points, String imgUrl) {
            this.id = id;
            this.docName = name;
            this.points = points;
            this.imgUrl = imgUrl;
            this.rank = rank;
        }

        /**
         * Only the points value is shown when an entry is turned into a string.
         */
        @Override
        public String toString() {
            return points;
        }
    }
}
