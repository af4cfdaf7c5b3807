package com.yy.base.cache.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HotEndLruCacheTest {
    private final StringBuilder removed = new StringBuilder();
    /**
     * Each entry weighs its own integer value; a maximum of 10 at fraction 0.5 gives the hot part
     * a limit of 5.
     */
    private final HotEndLruCache<String, Integer> cache = new HotEndLruCache<String, Integer>(10, 0.5f) {
        @Override
        protected int getSize(Integer value) {
            return value;
        }

        @Override
        protected void onNodeRemoved(boolean replaced, boolean manually, LruNode<String, Integer> node) {
            // Records one token per removal: the key, then R when a put replaced it and M when
            // remove or trimTo dropped it.
            removed.append(node.key).append(replaced ? "R" : "").append(manually ? "M" : "").append(' ');
        }
    };

    @Test
    public void hotTailFallsBackAndEveryRemovalIsReported() {
        cache.put("a", 3);
        cache.put("b", 3);
        cache.get("a");
        cache.get("b"); // hot part 6 > 5: its tail a falls back to cold
        cache.put("c", 3);
        cache.put("d", 3); // 12 > 10: the cold tail a is evicted, not manually
        assertEquals("a ", removed.toString());
        cache.put("b", 4); // replaced
        cache.put("e", 11); // larger than maxSize: not stored
        assertNull(cache.get("e"));
        cache.remove("c");
        cache.trimTo(4); // d goes, b (4) stays
        assertEquals(4, cache.size());
        cache.put("b", 11); // the old b is dropped, the large one not stored
        assertNull(cache.get("b"));
        assertEquals(0, cache.size());
        // Order: a evicted, b replaced by 4, c removed, d trimmed, b replaced by the oversized 11.
        assertEquals("a bR cM dM bR ", removed.toString());
    }
}
