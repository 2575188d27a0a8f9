// Stand-in for ExoPlayer 2.x's HttpDataSource (ExoPlayer is not served here): a data source with
// request properties, and the factory base class whose subclasses make one.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {

    void setRequestProperty(String name, String value);

    abstract class BaseFactory implements DataSource.Factory {

        private final RequestProperties defaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }
}
