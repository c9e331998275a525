// Stand-in for the host program's REST utilities: plain JDK HTTP connections and streams.
package MITI.util.rest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

public class RestUtil {
    // Joins the two parts with exactly one '/'.
    public static String appendURLPath(String base, String path) {
        String head = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String tail = path.startsWith("/") ? path.substring(1) : path;
        return head + "/" + tail;
    }

    public static HttpURLConnection openConnection(URL url) throws IOException, GeneralSecurityException {
        return (HttpURLConnection) url.openConnection();
    }

    public static void downloadFile(InputStream in, File file) throws IOException {
        try (InputStream stream = in) {
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String readStream(InputStream in, String charset) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), charset);
        }
    }
}
