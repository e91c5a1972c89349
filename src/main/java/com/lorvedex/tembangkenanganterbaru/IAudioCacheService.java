package com.lorvedex.tembangkenanganterbaru;

/**
 * Marks AudioCacheService, the cache service behind AudioCacheApi.
 */
public interface IAudioCacheService extends AudioCacheApi {
}
