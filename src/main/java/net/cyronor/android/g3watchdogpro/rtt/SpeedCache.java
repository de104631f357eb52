package net.cyronor.android.g3watchdogpro.rtt;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton. A map holds entries by key, and a linked list holds the active ones. The
 * head is shown for 5 s, then moved to the tail, so entries take turns.
 */
public class SpeedCache {
	private Map<String, CacheEntry> entries;
	private CacheEntry head;
    private long expiresAt;
    private long timeoutMillis;
    
    private static SpeedCache instance;
    
    private static synchronized SpeedCache ensureInstance() {
        if (instance == null)
            instance = new SpeedCache(5 * 1000);
        
        return instance;
    }
    
    public static SpeedCache getInstance() {
        return ensureInstance();
    }
    
    private SpeedCache(long timeoutMillis) {
        entries = new HashMap<String, CacheEntry>();
        this.timeoutMillis = timeoutMillis;
        head = null;
        expiresAt = 0;
    }
    
    public final void reset() {
        entries.clear();
        head = null;
    }
    
    /**
     * Replacing a key first unlinks its old entry, so each key has at most one entry in the list;
     * the new entry joins at the tail.
     */
    public final void put(String key, String content) {
    	CacheEntry entry = new CacheEntry(content);
        
        // remove whatever's already at same key
    	if (entries.containsKey(key))
            remove(key);
        
        // finally, add the content at tail
        entries.put(key, entry);
        relink(entry, true);
    }
    
    /**
     * An unknown key gives relink(null), which returns null, so nothing is removed.
     */
    public final void remove(String key) {
    	CacheEntry entry = entries.get(key);
        
        if (relink(entry, false) != null)
            entries.remove(key);
    }
	
    /**
     * Returns the head while its timeout runs. Once it expires, the head moves to the tail; a lone
     * entry keeps its place but gets a fresh timeout through setHead.
     */
    public final CacheEntry getActiveEntry() {
		if (head == null)
			return null;
		
		long now = System.currentTimeMillis();
		if (now < expiresAt)
			return head;
		
		// timed out: move first entry to tail of list
		CacheEntry firstOfList = head;
		if (firstOfList.next != null) {
			// more than one entry; do relink
			// first "deactivate" the element
			relink(firstOfList, false);
			// and enqueue
			relink(firstOfList, true);
		}
		else
			setHead(firstOfList);
		
		return head;
	}

	/**
	 * Returns null for a null entry, otherwise the entry with its active flag updated. Activating
	 * appends to the tail only if the entry was inactive. Deactivating unlinks the entry and
	 * clears its next pointer but leaves the map as is.
	 */
	private CacheEntry relink(CacheEntry entry, boolean activate) {
        if (entry == null)
            return null;
        
        if (activate) {
            // activate existing deactivated entry and put it at the end of the list
            if (!entry.active) {
                CacheEntry p = head;
                CacheEntry tail = null, pp; // keep track of last element in list
                while (p != null) {
                    pp = p.next;
                    
                    tail = p;
                    p = pp;
                }
                if (tail != null)
                    tail.next = entry;
                else            // list is empty
                    setHead(entry);
            }
        }
        else {
            // deactivate entry and remove it from the linked list (don't touch the map)
            if (entry.active) {
                assert head != null;
                
                CacheEntry p = head, pp, previous = null;
                // An active entry is always linked, so this walk reaches it before the list ends.
                while (p != entry) {
                    pp = p.next;
                    previous = p;
                    p = pp;
                }
                if (previous != null)
                    previous.next = entry.next;
                else
                    setHead(entry.next);
                    
                entry.next = null;
            }
        }
        entry.active = activate;
        
        return entry;
    }

    /**
     * Any change of head restarts the timeout, so each new head is shown for its full period.
     */
    private void setHead(CacheEntry candidate) {
        head = candidate;
        if (head != null)
            // set expiration time
            expiresAt = System.currentTimeMillis() + timeoutMillis;
        
    }
}
