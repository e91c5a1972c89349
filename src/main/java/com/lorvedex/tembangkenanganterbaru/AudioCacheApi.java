package com.lorvedex.tembangkenanganterbaru;

/**
 * Type of the screens' handle on the cache service.
 */
public interface AudioCacheApi {
}
