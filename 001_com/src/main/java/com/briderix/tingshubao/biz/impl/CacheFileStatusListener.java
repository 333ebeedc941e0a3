package com.briderix.tingshubao.biz.impl;

interface CacheFileStatusListener {
    /**
     * Reports the cache percent together with the path of the cache file.
     */
    public void onCacheFileComplete(int percent, String cacheFilePath);
}
