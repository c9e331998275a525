// Stand-in for the host program's file utilities.
package MITI.util.file;

import MITI.MIRException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    // Returns null when the file is not there.
    public static String readContent(File file, Charset charset) throws MIRException {
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readString(file.toPath(), charset);
        } catch (IOException e) {
            throw new MIRException("Cannot read " + file, e);
        }
    }
}
