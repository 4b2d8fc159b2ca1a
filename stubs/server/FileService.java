// Stand-in for the app server's file downloads (part of StandInServer): GET /files/<name> serves a file from
// stubs/server/data/files, 404 when there is none.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class FileService {
    private final File mDir;

    FileService(File dir) {
        mDir = dir;
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(mDir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            StandInServer.send(ex, 404, "text/plain", ("no file " + name).getBytes());
            return;
        }
        String type = name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        StandInServer.send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }
}
