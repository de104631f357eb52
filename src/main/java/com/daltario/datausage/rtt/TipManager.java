package com.daltario.datausage.rtt;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class for managing tips.<br>
 * At every time, there is 0 or 1 single tip that must be displayed to the user,
 * as returned by getTipToDisplay().<br>
 * The logic manages a queue of showable tips.<br>
 */
public class TipManager {

    private static final String TAG = "3gw.TipManager";

    public static final long DEFAULT_TIPS_DURATION_MS = 5000;

    /**
     * Tip is a simple struct class that holds its text and a marker to know
     * whether it is shown or not.
     */
    public static class Tip {

        /** the tip text to display on screen. */
        String text;

        /** a marker to know whether it is shown or not */
        boolean isShowable;

        /** the next tip in the display queue, or null if this one is last. */
        Tip nextShowable;

        public Tip(String text) {
            this.text = text;
            isShowable = false;
            nextShowable = null;
        }
    }

    private static TipManager singleton = null;

    /**
     * The duration only applies when the singleton is first created. Later calls return the
     * existing instance and ignore it.
     */
    public static synchronized TipManager createOrGetInstance(long tipsDurationsMs) {
        if (singleton == null)
            singleton = new TipManager(tipsDurationsMs);
        return singleton;
    }

    public static TipManager createOrGetInstance() {
        return createOrGetInstance(DEFAULT_TIPS_DURATION_MS);
    }

    /**
     * Throws G3WatchdogException until a createOrGetInstance method has run.
     */
    public static synchronized TipManager getInstance() {
        if (singleton == null)
            throw new G3WatchdogException(TAG, "Can't get TipManager singleton: not created yet.");
        return singleton;
    }

    // ===================================================

    /** all known tips, by id. */
    private Map<String, Tip> tips;

    /** the current duration to display each tip. */
    private long tipsDurationMs;

    /**
     * Head of the display queue, linked through nextShowable. The head is the tip being displayed;
     * null means the queue is empty.
     */
    private Tip shownTip;

    private long currentTipExpirationTimeMs;

    private TipManager(long tipsDurationMs) {
        tips = new HashMap<String, TipManager.Tip>();
        this.tipsDurationMs = tipsDurationMs;
        shownTip = null;
        currentTipExpirationTimeMs = 0;
    }

    /** Change the duration of display of each tip. */
    public void setTipsDuration(long durationMs) {
        this.tipsDurationMs = durationMs;
    }

    /**
     * Clear all tips.<br>
     * Also clear last tip to display.<br>
     */
    public void clearTips() {
        for (Tip t = shownTip; t != null; ) {
            Tip next = t.nextShowable;
            t.isShowable = false;
            t.nextShowable = null;
            t = next;
        }
        tips.clear();
        shownTip = null;
    }

    /**
     * Add a tip to the list.<br>
     * The flag isShowable allows to decide to display it at the end of the
     * queue (like {@link #showTip(Tip)}), or NOT to display it (like
     * {@link #hideTip(Tip)}).<br>
     *
     * @param id unique Identifier for this tip. Tips with a same id are
     *            replaced.
     * @param tipText tip text.
     * @param isShowable true if the tip must be displayed at the end ot the
     *            display queue (like {@link #showTip(Tip)}), or fale not to be
     *            displayed.
     */
    public void addTip(String id, String tipText, boolean isShowable) {
        Tip tip = new Tip(tipText);
        // The old tip is unlinked from the queue before its map entry is replaced, so it cannot
        // stay displayed.
        if (tips.containsKey(id))
            removeTip(id);
        tips.put(id, tip);
        // keep consistency by calling setShowable:
        setShowable(tip, isShowable);
    }

    public void removeTip(String id) {
        Tip tip = hideTip(id);
        if (tip != null)
            tips.remove(id);
    }

    public Tip getTip(String id) {
        return tips.get(id);
    }

    /**
     * Add the existing indentified tip to the queue, according to the
     * {@link #showTip(Tip)}.
     */
    public Tip showTip(String id) {
        return setShowable(id, true);
    }

    /**
     * Remove the existing identified tip from the queue, according to the
     * {@link #hideTip(Tip)}.
     */
    public Tip hideTip(String id) {
        return setShowable(id, false);
    }

    /**
     * Add the tip to the end of the queue if not already in so it the last tip
     * to be displayed.<br>
     * Several tips can have the same text, they must be handled separatly.<br>
     */
    public Tip showTip(Tip tip) {
        return setShowable(tip, true);
    }

    /**
     * Remove tip from the queue if it was there, else silently ignore.<br>
     */
    public Tip hideTip(Tip tip) {
        return setShowable(tip, false);
    }

    /**
     * Returns null when no tip is queued. On expiry, hiding the head promotes the next tip and
     * restarts the timer, then showing appends the old head at the tail. A lone tip only gets its
     * timer restarted.
     */
    public Tip getTipToDisplay() {
        Tip result = null;
        if (shownTip != null) {
            if (System.currentTimeMillis() < currentTipExpirationTimeMs)
                result = shownTip;
            else {
                // previous single tip has expired, move it to the end of the
                // queue so the next one gets shown
                Tip last = shownTip;
                if (last.nextShowable != null) {
                    hideTip(last);
                    showTip(last);
                } else
                    setShownTip(last);
                result = shownTip;
            }
        }
        return result;
    }

    private Tip setShowable(String id, boolean showable) {
        Tip tip = tips.get(id);
        return setShowable(tip, showable);
    }

    private Tip setShowable(Tip tip, boolean showable) {
        if (tip != null) {
            if (showable) {
                // The isShowable flag stops a queued tip from being appended twice, which would
                // make the chain loop.
                if (!tip.isShowable) {
                    Tip last = shownTip, prev = null;
                    // Walks to the tail. With an empty queue the tip becomes the head and its
                    // display timer starts.
                    while (last != null) {
                        prev = last;
                        last = last.nextShowable;
                    }
                    if (prev != null)
                        prev.nextShowable = tip;
                    else
                        setShownTip(tip);
                }
            } else {
                // Relies on every showable tip being reachable from shownTip; the walk stops when
                // it meets the tip.
                if (tip.isShowable) {
                    assert (shownTip != null);
                    Tip t = shownTip, prev = null;
                    while (t != tip) {
                        prev = t;
                        t = t.nextShowable;
                    }
                    if (prev != null)
                        prev.nextShowable = tip.nextShowable;
                    else
                        setShownTip(tip.nextShowable);
                    // The tip is detached so a later append at the tail does not bring its old
                    // successors with it.
                    tip.nextShowable = null;
                }
            }
            tip.isShowable = showable;
        }
        return tip;
    }

    /**
     * Starts the display timer for the new head. With null, the old expiration stays but nothing
     * is shown.
     */
    private void setShownTip(Tip tip) {
        shownTip = tip;
        if (tip != null)
            currentTipExpirationTimeMs = System.currentTimeMillis() + tipsDurationMs;
    }
}
