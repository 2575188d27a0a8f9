/* Stand-in server handlers for the download area (see StubServer). */
package stub;

import com.sun.net.httpserver.HttpServer;

final class Converters {
    static void install(HttpServer server) {
    }
}
