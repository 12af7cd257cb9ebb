package com.velronia.cache4;

/**
 * A test of the storage engine that a {@link TestFactory} hands out.
 */
public interface CacheTest {
}
