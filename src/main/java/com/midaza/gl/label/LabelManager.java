/*
 * Keeps labels in priorityComparator order and decides which of them are placed. Every access to
 * the list holds one ReentrantLock, so adding, removing, clearing and resolving can be called from
 * different threads. resolveCollisions walks the labels in sorted order and places each one whose
 * bounds miss all bounds placed so far, then sorts again because placed flags take part in the
 * order. The two dirty flags are volatile, so a write is seen by other threads without the lock.
 */
package com.midaza.gl.label;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LabelManager {

    private Lock lock;
    private ArrayList<Label> labels;
    private volatile boolean dirty = false;
    private volatile boolean labelsDirty = false;

    public LabelManager(){
        this.labels = new ArrayList<>();
        lock = new ReentrantLock();
    }

    public void clear(){
        lock.lock();
        try{
            labels.clear();
        }finally {
            lock.unlock();
        }
    }


    public void addLabel(Label label){
        lock.lock();
        try{
            labels.add(label);
            // Re-sorting on every add keeps the order that resolveCollisions relies on, at the
            // cost of a full sort per add.
            Collections.sort(labels, priorityComparator );
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Earlier labels claim space first: with A and B overlapping and C apart, A is placed, B is
     * not, and C is placed.
     */
    public void resolveCollisions(boolean newLabels){
        lock.lock();
        try {
            HashMap<Label, RectF> placedBounds = new HashMap<>();
            for (Label label : labels) {
                // Disabled or non-displayable labels are skipped entirely, so they keep whatever
                // placed flag they had before.
                if (!label.isEnabled() || !label.isDisplayable()) {
                    continue;
                }
                RectF labelRect = label.getBounds();
                if (labelRect == null) {
                    // we can infer that the label is not currently displayable
                    label.setPlaced(false);
                    continue;
                }

                // The first label that has bounds is placed without any test, pinned or not, and
                // setFading is not called for it.
                if (placedBounds.size() == 0) {
                    placedBounds.put(label, labelRect);
                    label.setPlaced(true);
                    continue;
                }

                boolean intersects = false;
                // Pinned labels may overlap earlier ones and skip setFading, but their bounds are
                // recorded, so later unpinned labels must avoid them.
                if(label.isPinned()){
                    label.setPlaced(true);
                    placedBounds.put(label, labelRect);
                    continue;
                }

                // A linear scan over every placed rectangle; with Android's RectF.intersects,
                // rectangles that only share an edge do not count as overlapping.
                for (RectF placedRect : placedBounds.values()) {
                    if (RectF.intersects(labelRect, placedRect)) {
                        intersects = true;
                        break;
                    }
                }
                if (!intersects) {
                    placedBounds.put(label, labelRect);
                }

                // Only labels that reach this point receive newLabels through setFading.
                label.setPlaced(!intersects);
                label.setFading(newLabels);
            }
            // resort the labels, so that ones that have been successfully placed are at the top of the list
            Collections.sort(labels, priorityComparator);
        }
        finally {
            lock.unlock();
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setLabelsDirty(boolean labelsDirty) {
        this.labelsDirty = labelsDirty;
    }

    public void removeLabel(Label label){
        lock.lock();
        try {
            labels.remove(label);
        }finally {
            lock.unlock();
        }
    }

    /**
     * Placed labels sort before unplaced ones, then by ascending getPriority: a placed label with
     * priority 5 precedes an unplaced one with priority 1, and among placed labels 2 precedes 7.
     */
    public static final Comparator<Label> priorityComparator  = new Comparator<Label>() {
        int comparePriority(Label lhs, Label rhs) {
            if (lhs.isPlaced() != rhs.isPlaced()) {
                return lhs.isPlaced() ? -1 : 1;
            }
            return lhs.getPriority() - rhs.getPriority();
        }

        @Override
        public int compare(Label lhs, Label rhs) {
            return comparePriority(lhs, rhs);
        }
    };

}
