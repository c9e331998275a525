// Stand-in for the host program's backup storage: one file per request text, in one folder.
package MITI.bridges.bridgelib;

import MITI.MIRException;
import MITI.util.log.MIRLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class BackupStorage {
    private File folder;

    /**
     * A null folder means a new temporary folder for this storage, made at the first request. The
     * flag and the logger are the host's own and change nothing here.
     */
    public BackupStorage(File folder, boolean flag, MIRLogger logger) {
        this.folder = folder;
    }

    // The same request text always gives the same file, and different texts different files.
    public File getFile(String request, String prefix, String suffix) throws MIRException {
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("backup").toFile();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
            return new File(folder, prefix + HexFormat.of().formatHex(digest) + suffix);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new MIRException("Cannot make a backup file", e);
        }
    }
}
