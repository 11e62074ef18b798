package com.c2.comm.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Sync state of the account's files on the cloud (/mobius/fs/...): per file, the entity tag and
 * time of the copy last read or written. Logging out clears it, so the next account starts over.
 */
public class FileSync {
    private static final Map<String, String> etags = new HashMap<>();
    private static final Map<String, Long> synced = new HashMap<>();

    /** Forgets every file's sync state. */
    public static synchronized void clearStats() {
        etags.clear();
        synced.clear();
    }
}
