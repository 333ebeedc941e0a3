package com.briderix.tingshubao.biz.impl;

interface CacheFileStatusListener {
    /**
     * Reports the index of the cache file together with its path.
     */
    public void onCacheFileComplete(int index, String cacheFilePath);
}
