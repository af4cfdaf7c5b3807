package com.yy.base.cache.lru;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * LRU缓存，分为热区和冷区。
 * <p>
 * All nodes sit in one linked list: the hot part first (most recently read at its head), then the
 * cold part (newest at its head). A new entry enters the head of the cold part; a cold entry whose
 * visitCount reaches 2 moves to the head of the hot part, which holds at most maxSize*hotPercent,
 * and the hot part's tail falls back to the head of the cold part. Eviction takes the list tail,
 * i.e. the cold tail while the cold part has nodes.
 */
public abstract class HotEndLruCache<K, V> {

    /**
     * The limit applies to the sum of getSize() values, not to the number of entries.
     */
    private final int maxSize;
    /**
     * The cast truncates: maxSize 10 with hotPercent 0.25f gives 2, not 2.5.
     */
    private final int maxHotSize;

    private final HashMap<K, LruNode<K, V>> map = new HashMap<>();

    //first node of the list (hot head, or cold head when the hot part is empty)
    private LruNode<K, V> head;
    //first cold node, null when the cold part is empty
    private LruNode<K, V> coldHead;
    private LruNode<K, V> tail;

    /**
     * The sum of getSize() over every node in the map.
     */
    private int totalSize;
    /**
     * The sum of getSize() over the non-cold nodes only.
     */
    private int hotSize;

    /**
     * @param maxSize    the largest sum of getSize() values kept
     * @param hotPercent the share of maxSize the hot part may hold
     */
    public HotEndLruCache(int maxSize, float hotPercent) {
        this.maxSize = maxSize;
        this.maxHotSize = (int) (maxSize * hotPercent);
    }

    /**
     * 节点大小，与maxSize同一单位
     */
    protected abstract int getSize(V value);

    /**
     * 节点被移除时回调
     *
     * @param replaced true when a put with the same key overwrote the node
     * @param manually true for remove, clear and trimTo; false for eviction
     */
    protected void onNodeRemoved(boolean replaced, boolean manually, @NonNull LruNode<K, V> node) {
    }

    /**
     * Stores the value as a new cold entry and evicts from the cold tail (then the hot tail, never
     * the new entry) while the sum exceeds maxSize. A value larger than maxSize is not stored (an old value under the key is still
     * dropped).
     *
     * @return the previous value under the key, or null
     */
    public synchronized V put(K key, V value) {
        // The old node leaves first, so its size is out of totalSize before the new entry's
        // eviction check.
        LruNode<K, V> old = map.remove(key);
        if (old != null) {
            unlink(old);
            totalSize -= old.size;
            onNodeRemoved(true, false, old);
        }
        int size = getSize(value);
        // Eviction could never bring the sum under maxSize without dropping this entry, so it is
        // not stored.
        if (size <= maxSize) {
            LruNode<K, V> node = new LruNode<>(key, value, size);
            map.put(key, node);
            totalSize += size;
            addColdHead(node);
            // Example with maxSize 10 and cold entries of sizes 4 and 4: putting a size-5 entry
            // makes 13, the oldest 4 goes, and 9 remains.
            evict(maxSize, false, node);
        }
        return old != null ? old.value : null;
    }

    public synchronized V get(K key) {
        LruNode<K, V> node = map.get(key);
        if (node == null) {
            return null;
        }
        node.visitCount++;
        // A cold node's first read only counts the visit; the second read promotes it. A hot node
        // moves to the hot head on every read.
        if (!node.isColdNode || node.visitCount >= 2) {
            unlink(node);
            addHotHead(node);
            // the hot part's tail falls back to the cold head while the hot part is too big
            while (hotSize > maxHotSize) {
                // The hot tail sits just before coldHead, or at the list tail when there are no
                // cold nodes. A node bigger than maxHotSize by itself falls straight back to cold.
                // visitCount is never reset, so a demoted node is promoted again on its next read.
                LruNode<K, V> hotTail = coldHead != null ? coldHead.pre : tail;
                unlink(hotTail);
                addColdHead(hotTail);
            }
        }
        return node.value;
    }

    /**
     * @return the removed value, or null
     */
    public synchronized V remove(K key) {
        LruNode<K, V> node = map.remove(key);
        if (node == null) {
            return null;
        }
        unlink(node);
        totalSize -= node.size;
        onNodeRemoved(false, true, node);
        return node.value;
    }

    public synchronized void clear() {
        // A target of -1 runs the loop until the list is empty, zero-size entries included.
        evict(-1, true, null);
    }

    /**
     * 当前所有节点大小之和
     */
    public synchronized int size() {
        return totalSize;
    }

    /**
     * Removes entries from the tail (cold part first) until the sum is at most the given size.
     */
    public synchronized void trimTo(int size) {
        evict(size, true, null);
    }

    /**
     * Removes from the tail while the sum exceeds the target; the node to keep (the one just put)
     * is passed over, so the hot tail goes before it.
     */
    private void evict(int target, boolean manually, LruNode<K, V> keep) {
        while (totalSize > target && tail != null) {
            // The node just put is passed over, so the one before it goes instead.
            LruNode<K, V> node = tail != keep ? tail : tail.pre;
            // Only the kept node is left.
            if (node == null) {
                return;
            }
            unlink(node);
            map.remove(node.key);
            totalSize -= node.size;
            onNodeRemoved(false, manually, node);
        }
    }

    private void addHotHead(LruNode<K, V> node) {
        node.isColdNode = false;
        insertBefore(node, head);
        hotSize += node.size;
    }

    private void addColdHead(LruNode<K, V> node) {
        node.isColdNode = true;
        // With no cold part, at is null and the node is appended at the tail, right after the hot
        // part.
        insertBefore(node, coldHead);
        coldHead = node;
    }

    /**
     * Links the node in before the given one, or at the tail when it is null.
     */
    private void insertBefore(LruNode<K, V> node, LruNode<K, V> at) {
        node.next = at;
        node.pre = at != null ? at.pre : tail;
        if (node.pre != null) {
            node.pre.next = node;
        } else {
            head = node;
        }
        if (at != null) {
            at.pre = node;
        } else {
            tail = node;
        }
    }

    private void unlink(LruNode<K, V> node) {
        if (node == coldHead) {
            // Only cold nodes follow coldHead, so its next is the new cold head, or null.
            coldHead = node.next;
        }
        if (node.pre != null) {
            node.pre.next = node.next;
        } else {
            head = node.next;
        }
        if (node.next != null) {
            node.next.pre = node.pre;
        } else {
            tail = node.pre;
        }
        node.pre = null;
        node.next = null;
        // isColdNode is left as it is; addHotHead or addColdHead sets it again on re-insert.
        if (!node.isColdNode) {
            hotSize -= node.size;
        }
    }
}
