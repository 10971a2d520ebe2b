import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper. Usage: java AarClasses.java <dir with *.aar> <dest dir> [<res dest dir>].
 * Extracts each AAR's classes.jar into dest and, when a third argument is given, each AAR's res/ into
 * <res dest dir>/<aar name>/res so that aapt can make that library's R.
 */
public class AarClasses {
    public static void main(String[] a) throws IOException {
        Path src = Paths.get(a[0]), dest = Paths.get(a[1]);
        Files.createDirectories(dest);
        if (!Files.isDirectory(src)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "*.aar")) {
            for (Path aar : ds) {
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    if (a.length > 2) {
                        Path res = Paths.get(a[2], aar.getFileName().toString().replace(".aar", ""));
                        for (ZipEntry e : java.util.Collections.list(z.entries())) {
                            if (!e.isDirectory() && e.getName().startsWith("res/")) {
                                copy(z.getInputStream(e), res, e.getName());
                            }
                        }
                    }
                    ZipEntry cj = z.getEntry("classes.jar");
                    if (cj == null) continue;
                    try (ZipInputStream in = new ZipInputStream(z.getInputStream(cj))) {
                        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                            copy(in, dest, e.getName());
                        }
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, Path dest, String name) throws IOException {
        Path out = dest.resolve(name).normalize();
        if (!out.startsWith(dest)) return;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }
}
