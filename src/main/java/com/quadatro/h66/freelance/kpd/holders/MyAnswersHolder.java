/*
 * Keeps the questions this user has answered as static shared state: a list for display order and
 * a map keyed by question id. Both add methods ignore a question whose id is already stored and
 * keep the earlier copy untouched.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAnswersHolder {

    public static List<Question> MY_ITEMS = new ArrayList<Question>();

    public static Map<String, Question> MY_ITEM_MAP = new HashMap<String, Question>();

    /**
     * Takes the map as an argument so the same membership check can be used on any id-keyed
     * question map.
     */
    public static boolean hasID(String id, Map<String, Question> map)
    {
        return map.containsKey(id);
    }

    /**
     * Index 0 puts the question at the top. An index past the list size throws before the map is
     * updated.
     */
    public static void addMyItem(Question item, int index) {
        if(!hasID(item.getQuestionId(), MY_ITEM_MAP))
        {
            MY_ITEMS.add(index, item);
            MY_ITEM_MAP.put(item.getQuestionId(), item);
        }
    }

    public static void addMyItem(Question item) {
        if(!hasID(item.getQuestionId(), MY_ITEM_MAP))
        {
            MY_ITEMS.add(item);
            MY_ITEM_MAP.put(item.getQuestionId(), item);
        }
    }

    public static void clearAll()
    {
        MY_ITEMS.clear();
        MY_ITEM_MAP.clear();
    }
}
