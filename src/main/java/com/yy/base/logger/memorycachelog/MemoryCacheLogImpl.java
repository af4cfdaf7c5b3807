package com.yy.base.logger.memorycachelog;

import com.yy.base.logger.NormalLogImpl;

/**
 * Keeps every line in memory (the oldest dropped past 5000) until flushCacheLogs() writes them
 * through KLogUtils, which must be initialised by then; until it is, the lines stay here.
 */
public class MemoryCacheLogImpl extends NormalLogImpl {

    public MemoryCacheLogImpl() {
        super(5000);
    }

    @Override
    protected boolean keepsLines() {
        // Always true, so log() never writes directly; only flushCacheLogs() does.
        return true;
    }
}
