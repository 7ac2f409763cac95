/*
 * Keeps chat messages in memory as static state shared by all callers: a list in the order they
 * were added and a map keyed by message id, both filled by addItem and emptied by clearAll.
 * Lookups scan the list. One scans from the end for the newest message sent by this user, one
 * scans from the start for the first message not sent by this user, and one matches the id
 * case-insensitively.
 */
package com.quadatro.h66.freelance.kpd.holders;

import com.quadatro.h66.freelance.kpd.units.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageHolder {

    public static List<ChatMessage> ITEMS = new ArrayList<ChatMessage>();

    public static Map<String, ChatMessage> ITEM_MAP = new HashMap<String, ChatMessage>();

    /**
     * There is no duplicate check, so a repeated id adds a second list entry while the map keeps
     * only the later one.
     */
    public static void addItem(ChatMessage item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getMessageId(), item);
    }

    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * Scanning backwards makes the most recent isFromMe message win. Returns null when the list is
     * empty or no message is from me.
     */
    public static ChatMessage getLastQuestion()
    {
        ChatMessage returned = null;

        for(int i = ITEMS.size() - 1; i >= 0; i--)
        {
            if(ITEMS.get(i).isFromMe())
            {
                returned = ITEMS.get(i);
                break;
            }
        }

        return returned;
    }

    /**
     * Returns null when the list is empty or every message is from me.
     */
    public static  ChatMessage getFirstAnswer()
    {
        ChatMessage returned = null;

        for(int i = 0; i < ITEMS.size(); i++)
        {
            if(!ITEMS.get(i).isFromMe())
            {
                returned = ITEMS.get(i);
                break;
            }
        }

        return returned;
    }

    /**
     * Unlike ITEM_MAP's exact keys, this match ignores case and returns the first hit in list
     * order. A null fId matches nothing, so the result is null.
     */
    public static ChatMessage getMessageFromID(String fId)
    {
        ChatMessage returned = null;
        for (ChatMessage item : ITEMS) {
            if (item.getMessageId().equalsIgnoreCase(fId)) {
                returned = item;
                break;
            }
        }
        return returned;
    }

    public static void loadDummyData()
    {
    }

    public static void loadDummyDataForAnotherDoctor()
    {
    }
}
