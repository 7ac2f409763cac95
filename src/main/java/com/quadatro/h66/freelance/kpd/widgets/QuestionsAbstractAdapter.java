/*
 * Holds the question list behind a RecyclerView and keeps the view in step with it: every change
 * edits the backing ArrayList and then calls notifyDataSetChanged, so the whole list is redrawn
 * rather than animated item by item. Subclasses supply the view holders and read rows through
 * getItem, while item ids come from each question's hashCode because stable ids are switched on in
 * the constructor.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.support.v7.widget.RecyclerView;

import com.quadatro.h66.freelance.kpd.units.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class QuestionsAbstractAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private ArrayList<Question> items = new ArrayList<>();

    public QuestionsAbstractAdapter() {
        setHasStableIds(true);
    }

    public void add(Question object) {
        // Duplicates are judged by Question.equals through contains; an equal question already in
        // the list is ignored and no redraw is triggered.
        if (!items.contains(object)) {
            items.add(object);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Question> getItems() {
        return items;
    }

    public void updateItems(List<Question> list){
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void add(int index, Question object) {
        if (!items.contains(object)) {
            items.add(index, object);
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike the single-item add methods, no duplicate check is made here; a null collection is
     * ignored without a redraw.
     */
    public void addAll(Collection<? extends Question> collection) {
        if (collection != null) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    public void addAll(Question... items) {
        addAll(Arrays.asList(items));
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(Question object) {
        items.remove(object);
        notifyDataSetChanged();
    }

    public Question getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the question's int hashCode widened to long, so equal questions get equal ids.
        return getItem(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
