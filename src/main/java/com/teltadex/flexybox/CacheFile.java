/*
 * One entry of the cache index: the source URL, the local file name in the app files directory,
 * and the MIME type and encoding served back for it; the full constructor also stamps lastUsedDate
 * with the current time.
 */
package com.teltadex.flexybox;

import java.io.Serializable;
import java.util.Date;

public class CacheFile implements Serializable {

    public CacheFile(String url, String fileName, String mimeType, String encoding){
        this.url = url;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.encoding = encoding;
        lastUsedDate = new Date();
        isLoading = false;
    }

    public CacheFile() {

    }

    public String url;
    public String fileName;
    public String mimeType;
    public String encoding;
    public Date lastUsedDate;
    public boolean isLoading;
}
