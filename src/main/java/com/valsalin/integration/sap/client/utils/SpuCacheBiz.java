/*
 * Builds Redis keys for SPU entries and reads a cached string value by SPU code.
 */
package com.valsalin.integration.sap.client.utils;

import com.valsalin.framework.redis.RedisHelper;

public class SpuCacheBiz {

    /**
     * A null spuCode yields the key "valsalin:ps:spu:null".
     */
    public static String buildSpuCacheKey(String spuCode){
        return "valsalin:ps:spu:" + spuCode;
    }

    public static String getSpuSalesUnit(String spuCode) {
        String spuCacheKey = buildSpuCacheKey(spuCode);
        // Returns null when the key is absent. A stored value that is not a String throws
        // ClassCastException.
        return (String)(RedisHelper.getRedisTemplate().opsForValue().get(spuCacheKey));
    }

}
