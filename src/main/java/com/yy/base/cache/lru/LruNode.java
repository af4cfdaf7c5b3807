package com.yy.base.cache.lru;

/**
 * 节点定义
 */
public class LruNode<K, V> {
    //the key of node
    public final K key;

    //the value of node
    public final V value;

    //count of visits, starts at 1
    public int visitCount = 1;

    //the size of the node
    public final int size;

    //whether the node is a cold node
    public boolean isColdNode = false;

    /**
     * Holds one cache entry. The size is fixed at construction, so a changed value needs a new
     * node; pre and next are left null until the owning list links the node in.
     */
    public LruNode(K key, V value, int size) {
        this.key = key;
        this.value = value;
        this.size = size;
    }

    //The pre node of LruNode
    public LruNode<K, V> pre;

    //The next node of LruNode
    public LruNode<K, V> next;

    @Override
    public String toString() {
        // Uses the identity-based hashCode, so two nodes with equal keys still print as distinct
        // entries.
        return "LruNode@" + hashCode() + "[key:" + key + ", value:" + value + ", visitCount:"
                + visitCount + ", size:" + size + ", isColdNode:" + isColdNode + "]";
    }
}
