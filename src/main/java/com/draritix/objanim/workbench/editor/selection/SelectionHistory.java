package com.draritix.objanim.workbench.editor.selection;

import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Undo/Redo history for selection state.
 */
public class SelectionHistory {
    
    /**
     * Snapshot of selection state.
     */
    public static class SelectionState {
        public final Set<Integer> vertices;
        public final Set<Integer> faces;
        public final long timestamp;
        public final String description;
        
        public SelectionState() {
            this.vertices = new HashSet<>();
            this.faces = new HashSet<>();
            this.timestamp = System.currentTimeMillis();
            this.description = "";
        }
        
        /**
         * The sets are copied, so later edits to the caller's sets do not change this snapshot; a
         * null set throws NullPointerException.
         */
        public SelectionState(Set<Integer> verts, Set<Integer> faces, String desc) {
            this.vertices = new HashSet<>(verts);
            this.faces = new HashSet<>(faces);
            this.timestamp = System.currentTimeMillis();
            this.description = desc;
        }
        
        /**
         * The copy gets a new timestamp rather than this snapshot's.
         */
        public SelectionState copy() {
            return new SelectionState(vertices, faces, description);
        }
        
        @Override
        public String toString() {
            return String.format("[%s] V:%d F:%d", description, vertices.size(), faces.size());
        }
    }
    
    /**
     * At most this many earlier states are kept by pushState; the oldest is dropped first.
     */
    private static final int MAX_HISTORY = 50;
    private final Deque<SelectionState> history;
    private final Deque<SelectionState> future;
    private SelectionState current;
    
    public SelectionHistory() {
        this.history = new LinkedList<>();
        this.future = new LinkedList<>();
        this.current = new SelectionState();
    }
    
    /**
     * Push a new selection state to history.
     * Clears forward history when new action performed.
     */
    public void pushState(Set<Integer> vertices, Set<Integer> faces, String description) {
        // The current state goes onto history before it is replaced, so undo returns to it.
        SelectionState state = new SelectionState(vertices, faces, description);
        
        // Push current to history
        history.addLast(current);
        
        // Limit history size
        if (history.size() > MAX_HISTORY) {
            // After one push past the limit, history holds exactly MAX_HISTORY states again.
            history.removeFirst();
        }
        
        // Update current
        current = state;
        
        // Clear redo stack when new action happens
        future.clear();
    }
    
    /**
     * Undo last selection change.
     */
    public SelectionState undo() {
        // With nothing to undo, the current state is returned unchanged and future is not touched.
        if (history.isEmpty()) {
            return current;
        }
        
        // Move current to future
        future.addLast(current);
        
        // Pop from history
        current = history.removeLast();
        
        return current;
    }
    
    /**
     * Redo selection change.
     */
    public SelectionState redo() {
        // With nothing to redo, the current state is returned unchanged.
        if (future.isEmpty()) {
            return current;
        }
        
        // Move current to history
        history.addLast(current);
        
        // Pop from future
        current = future.removeLast();
        
        return current;
    }
    
    /**
     * Get current state.
     */
    public SelectionState getCurrentState() {
        return current;
    }
    
    /**
     * Clear all history.
     */
    public void clear() {
        history.clear();
        future.clear();
        // The state after clear is empty, like a new history.
        current = new SelectionState();
    }
    
    /**
     * Check if undo is available.
     */
    public boolean canUndo() {
        return !history.isEmpty();
    }
    
    /**
     * Check if redo is available.
     */
    public boolean canRedo() {
        return !future.isEmpty();
    }
    
    /**
     * Get history size.
     */
    public int getHistorySize() {
        return history.size();
    }
    
    /**
     * Get future size.
     */
    public int getFutureSize() {
        return future.size();
    }
}
