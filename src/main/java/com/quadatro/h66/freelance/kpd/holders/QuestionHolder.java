/*
 * Holds questions of every type in one static list, ITEMS, but tracks duplicates in two maps.
 * TIP_ITEM_MAP covers type 3 and ITEM_MAP covers every other type, so the same id can appear once
 * as a type-3 item and once as another type. When an id is already known, the item is not added
 * again and only noOfLikes on the stored copy is updated, except in the type-3 branch of the
 * indexed add, which ignores the repeat. getPositionOfLatestQuestionType gives an index that can
 * be passed to the indexed add. clearAll empties all three collections.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionHolder {

    public static List<Question> ITEMS = new ArrayList<Question>();

    public static  Map<String, Question> ITEM_MAP = new HashMap<String, Question>();

    public static Map<String, Question> TIP_ITEM_MAP = new HashMap<String, Question>();

    public static boolean hasID(String id, Map<String, Question> map){
        return map.containsKey(id);
    }

    /**
     * Returns one past the index of the last question of the given type, or 0 if there is none.
     * For example, with types [1, 3, 1, 2] and questionType 1, the last match is at i = 2, so the
     * result is 3. Inserting there places the new item just after that group.
     */
    public static int getPositionOfLatestQuestionType(int questionType)
    {
        int returned = 0;

        for(int i = 0; i < ITEMS.size(); i++)
        {
            Question item = ITEMS.get(i);
            if(item.getQuestionType() == questionType) {
                returned = i+1;
            }
        }
        return returned;
    }

    /**
     * When the id is known, the tip branch ignores the item entirely, while the other branch
     * refreshes the stored copy's likes. index must be between 0 and the list size.
     */
    public static void addItem(Question item, int index) {
        switch (item.getQuestionType())
        {
            // tips are tracked in their own map
            case 3:
                if(!hasID(item.getQuestionId(), TIP_ITEM_MAP)) {
                    ITEMS.add(index, item);
                    TIP_ITEM_MAP.put(item.getQuestionId(), item);
                }
                break;
            default:
                if(!hasID(item.getQuestionId(), ITEM_MAP)) {
                    ITEMS.add(index, item);
                    ITEM_MAP.put(item.getQuestionId(), item);
                } else {
                    Question existing = ITEM_MAP.get(item.getQuestionId());
                    if(existing != null) {
                        existing.noOfLikes = item.noOfLikes;
                    }
                }
        }
    }

    /**
     * Appends to the end. In both branches, a known id has its stored copy's noOfLikes replaced
     * with the incoming value.
     */
    public static void addItem(Question item) {
        switch (item.getQuestionType())
        {
            // tips are tracked in their own map
            case 3:
                if(!hasID(item.getQuestionId(), TIP_ITEM_MAP)) {
                    ITEMS.add(item);
                    TIP_ITEM_MAP.put(item.getQuestionId(), item);
                } else {
                    Question existing = TIP_ITEM_MAP.get(item.getQuestionId());
                    existing.noOfLikes = item.noOfLikes;
                }
                break;
            default:
                if(!hasID(item.getQuestionId(), ITEM_MAP)) {
                    ITEMS.add(item);
                    ITEM_MAP.put(item.getQuestionId(), item);
                } else {
                    Question existing = ITEM_MAP.get(item.getQuestionId());
                    existing.noOfLikes = item.noOfLikes;
                }
        }
    }

    /**
     * Clears the list and both maps, so no stale id blocks a later add.
     */
    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
        TIP_ITEM_MAP.clear();
    }
}
