/*
 * Serializable wrapper for the URL-keyed cache index that CacheManager writes and reads whole.
 */
package com.teltadex.flexybox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CacheContainer implements Serializable {
    public final Map<String, CacheFile> Cache = new HashMap<>();

}
