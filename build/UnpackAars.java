import java.io.*;
import java.nio.file.*;
import java.util.Collections;
import java.util.List;
import java.util.zip.*;

/** Build helper, run by antrun as `java UnpackAars.java RES_DIR RES_AARS OUT AAR_PATHS [OUT AAR_PATHS ...]`:
 *  copies the contents of each AAR's classes.jar (and libs/*.jar) into OUT, and the res/ folder of each AAR
 *  whose artifact is named in the comma-separated RES_AARS into RES_DIR/artifact/res, for aapt to build its R. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path resDir = Path.of(args[0]).toAbsolutePath().normalize();
        List<String> resAars = List.of(args[1].split(","));
        for (int i = 2; i + 1 < args.length; i += 2) {
            Path out = Path.of(args[i]).toAbsolutePath().normalize();
            for (String aar : args[i + 1].split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                String artifact = Path.of(aar).getParent().getParent().getFileName().toString();
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry jar : Collections.list(zip.entries())) {
                        if (resAars.contains(artifact) && jar.getName().startsWith("res/") && !jar.isDirectory()) {
                            copy(zip.getInputStream(jar), resDir.resolve(artifact), jar.getName());
                        }
                        if (!jar.getName().equals("classes.jar") && !jar.getName().matches("libs/[^/]+\\.jar")) continue;
                        try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                                copy(in, out, e.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    static void copy(InputStream in, Path out, String name) throws IOException {
        Path p = out.resolve(name).normalize();
        if (!p.startsWith(out)) throw new IOException("bad entry " + name);
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
    }
}
