package com.galdarix.soundpop;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The app's downloader for the extractor library: fetches its pages with OkHttp. */
public class HttpDownloader {
    private static HttpDownloader instance;
    private final OkHttpClient client;

    private HttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    static void init(OkHttpClient.Builder builder) {
        instance = new HttpDownloader(builder.build());
    }

    static HttpDownloader getInstance() {
        return instance;
    }

    /** The body of the page at url. */
    public String download(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
