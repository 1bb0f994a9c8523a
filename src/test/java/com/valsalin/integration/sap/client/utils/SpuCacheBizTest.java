package com.valsalin.integration.sap.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Job 19: the SPU sales unit comes from Redis through RedisHelper, created by Spring as in a
 * caller's app (needs a Redis server on localhost:6379).
 */
@SpringBootTest(classes = SpuCacheBizTest.CallerApp.class)
class SpuCacheBizTest {

    /**
     * 调用方应用：扫描 com.valsalin，Redis 连接由 Spring Boot 配置
     */
    @EnableAutoConfiguration
    @ComponentScan("com.valsalin")
    static class CallerApp {
    }

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void spuSalesUnitComesFromRedis() {
        stringRedisTemplate.opsForValue().set("valsalin:ps:spu:TEST-P100", "BOX");
        stringRedisTemplate.delete("valsalin:ps:spu:TEST-NONE");
        try {
            assertEquals("BOX", SpuCacheBiz.getSpuSalesUnit("TEST-P100"));
            assertNull(SpuCacheBiz.getSpuSalesUnit("TEST-NONE"));
        } finally {
            stringRedisTemplate.delete("valsalin:ps:spu:TEST-P100");
        }
    }
}
