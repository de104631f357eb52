/*
 * Process-wide singleton that maps tags to named sessions and keeps a singly linked queue of them;
 * the head is the session whose name SpeedGraph shows. register and unregister go through
 * updateNode, which appends or unlinks a node and keeps its queued flag in step with queue
 * membership. expiry changes only in setHead, so each new head gets timeoutMillis of display time.
 * Only creating the instance is synchronized.
 */
package net.cyronor.android.g3watchdogpro.rtt;

import java.util.HashMap;
import java.util.Map;

public class SpeedSampleManager {
	
	public static final class SampleNode {
		String name;
		boolean queued;
		SampleNode next;
		public SampleNode(String name) {
			this.name = name;
			this.queued = false;
			this.next = null;
		}
	}
	
	private static SpeedSampleManager instance = null;
	
	public Map<String,SampleNode> sessions;
	public SampleNode head;
	private long timeoutMillis = 5000; // Max time for showing sample
	long expiry;
	
	private SpeedSampleManager() {
		this.sessions = new HashMap<String,SampleNode>();
		this.head = null;
		this.expiry = 0; 
	}

	private static synchronized SpeedSampleManager lazyInstance() {
		if (instance == null) {
			instance = new SpeedSampleManager();
		}
		return instance;
	}
	
	public static SpeedSampleManager getInstance() {
		return lazyInstance();
	}
	
	/**
	 * A null head leaves expiry as it was.
	 */
	final void setHead(SampleNode node) {
		this.head = node;
		if (node != null)
			this.expiry = System.currentTimeMillis() + timeoutMillis;
	}

	/**
	 * Registering a tag again first unlinks the old node, so the queue holds one node per tag.
	 */
	public final void register(String tag, String name) {
		SampleNode node = new SampleNode(name);
		if (sessions.containsKey(tag))
			unregister(tag);
		sessions.put(tag, node);
		updateNode(node, true);
	}
	
	/**
	 * An unknown tag makes updateNode return null, and the map is left unchanged.
	 */
	public final void unregister(String tag) {
		SampleNode node = updateNode(sessions.get(tag), false);
		if (node != null)
			sessions.remove(tag);
	}
	
	/**
	 * With flag true, an unqueued node is appended at the tail, or becomes head with a fresh
	 * expiry if the queue is empty. With flag false, a queued node is unlinked by walking from
	 * head, which relies on it being reachable there. Null input returns null.
	 */
	final SampleNode updateNode(SampleNode node, boolean flag) {
		if (node == null)
			return null;
		if (flag) {
			// Push node to back if not already queued
			if (!node.queued) {
				SampleNode last = null;
				for (SampleNode n = head; n != null; n = n.next) {
					last = n;
				}
				if (last != null)
					last.next = node;
				else
					setHead(node);
			}
		} else {
			// Pop node from queue if queued
			if (node.queued) {
				assert(head != null);
				SampleNode prev = null;
				for (SampleNode n = head; n != node; n = n.next) {
					prev = n;
				}
				if (prev != null)
					prev.next = node.next;
				else
					setHead(node.next);
				node.next = null;
			}
		}
		node.queued = flag;
		return node;
	}

}
