// Stand-in for the app server's skins (part of StandInServer): GET /zyskin/<name>.zip zips the files of
// stubs/server/data/skins/<name> (its zy.skin); GET /zyskin/<name>_<n>.png draws preview n of that skin from
// its colours (title bar over page). 404 for a skin that isn't there.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class SkinService {
    private final File mDir;

    SkinService(File dir) {
        mDir = dir;
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/zyskin/".length());
        if (name.endsWith(".zip") && skinDir(name.substring(0, name.length() - 4)) != null) {
            StandInServer.send(ex, 200, "application/zip", zip(skinDir(name.substring(0, name.length() - 4))));
        } else if (name.matches("[^/]+_\\d+\\.png") && skinDir(name.substring(0, name.lastIndexOf('_'))) != null) {
            int n = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.length() - 4));
            StandInServer.send(ex, 200, "image/png", preview(skinDir(name.substring(0, name.lastIndexOf('_'))), n));
        } else {
            StandInServer.send(ex, 404, "text/plain", ("no skin " + name).getBytes());
        }
    }

    private File skinDir(String name) {
        File dir = new File(mDir, name);
        return !name.isEmpty() && !name.contains("..") && new File(dir, "zy.skin").isFile() ? dir : null;
    }

    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A 300x500 page: the skin's title bar over its page colour, with n text lines; grey where a colour is broken. */
    private static byte[] preview(File dir, int n) throws IOException {
        Properties skin = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "zy.skin"))) {
            skin.load(in);
        }
        BufferedImage image = new BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color(skin.getProperty("theme_content_background")));
        g.fillRect(0, 0, 300, 500);
        g.setColor(color(skin.getProperty("theme_title_bar_background")));
        g.fillRect(0, 0, 300, 60);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i <= n; i++) {
            g.fillRect(20, 90 + i * 40, 260 - (i % 2) * 60, 14);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Color color(String value) {
        try {
            return new Color(Integer.parseInt(value.trim().substring(1), 16));
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }
}
