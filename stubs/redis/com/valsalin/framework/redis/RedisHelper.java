/*
 * Stand-in for the maker's framework class com.valsalin.framework.redis.RedisHelper, which no
 * registry serves. It keeps only what this library calls: the static getRedisTemplate(), on a real
 * Redis server reached through the connection that Spring Boot configures (spring.data.redis.*),
 * with keys and values read and written as plain strings.
 */
package com.valsalin.framework.redis;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

@Component
public class RedisHelper {

    private static RedisTemplate<String, Object> redisTemplate;

    public RedisHelper(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        template.setDefaultSerializer(StringRedisSerializer.UTF_8);
        template.afterPropertiesSet();
        redisTemplate = template;
    }

    public static RedisTemplate<String, Object> getRedisTemplate() {
        return redisTemplate;
    }
}
