/*
 * Returns string resources by id, first trying to decrypt the stored text with one shared
 * AesHelper, and caches the outcome per id. The method is synchronized, which also keeps the
 * single cipher from being used by two threads at once.
 */
package com.galdarix.soundpop;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class StringResources {

    private static ConcurrentHashMap< Integer,String> cache = new ConcurrentHashMap<>();
    private static boolean complete = false;
    private static AesHelper cipher;

    private static void initCipher() {

        if (cipher == null) {
            cipher = new AesHelper();
        }

    }

    /**
     * Once any decryption succeeds, complete stays true. After that, raw fallback values are no
     * longer cached and are retried on every call. Before the first success, raw values are cached
     * permanently.
     */
    public static synchronized String getLocalizedString(Context context, int id) {

        initCipher();

        try {
            if (cache.containsKey(id)) {
                return cache.get(id);
            } else {
                // The decrypted bytes are turned into text with the platform default charset, then
                // passed through an escape-unescape round trip.
                String value=org.apache.commons.lang3.StringEscapeUtils.unescapeJava(org.apache.commons.lang3.StringEscapeUtils.escapeJava(new String(cipher.decrypt(context.getString(id)))));
                cache.putIfAbsent(id,value);
                complete = true;
                return value;
            }
        } catch (Exception e) {
            // Fall back to the raw resource text when decryption fails
            if (cache.containsKey(id)) {
                return cache.get(id);
            } else {
                String value = context.getString(id);
                if (!complete) {
                    cache.putIfAbsent(id, value);
                }
                return value;
            }
        }

    }


}
