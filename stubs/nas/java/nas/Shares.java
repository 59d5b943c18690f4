// Part of the stand-in NAS (stubs/nas): shared folders (SYNO.Core.File list/create) as a real folder
// tree under nas.root; each top-level folder is a share. Also checks the destinations of tasks.
package nas;

import static nas.NasServer.map;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import nas.NasServer.Conf;
import nas.NasServer.NasError;
import nas.NasServer.Req;

final class Shares {
    final Path root;

    Shares(Conf c) {
        root = Path.of(c.get("nas.root", "target/nas-root")).toAbsolutePath().normalize();
        try {
            for (String share : c.list("nas.shares", "downloads,video")) Files.createDirectories(root.resolve(share));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A path given from the root ("/video/tv" or "video/tv"), or null when it leaves the root. */
    Path resolve(String path) {
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    /** A task destination "share/sub": 403 when it does not exist, 402 when it can't be written. */
    String destination(String dest) throws NasError {
        Path p = resolve(dest);
        if (p == null || p.equals(root) || !Files.isDirectory(p)) throw new NasError(403);
        if (!Files.isWritable(p)) throw new NasError(402);
        return rel(p);
    }

    private String rel(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    Object call(Req r) throws NasError {
        switch (r.method) {
            case "list":
                String folder = r.str("folder_path");
                return folder == null || folder.equals("/") ? shares() : list(r, folder);
            case "create":
                return create(r.str("name"), String.valueOf(r.str("dest")));
            default:
                throw new NasError(103);
        }
    }

    /** "/": the shares, as a bare array. */
    private Object shares() {
        List<Object> out = new ArrayList<>();
        for (Path p : children(root, true, false)) {
            String name = p.getFileName().toString(), right = Files.isWritable(p) ? "RW" : "RO";
            out.add(map("text", name, "spath", "/" + name, "right", right));
        }
        return out;
    }

    private Object list(Req r, String folder) throws NasError {
        Path dir = resolve(folder);
        if (dir == null) throw new NasError(5600);
        if (!dir.equals(root) && !Files.isDirectory(root.resolve(dir.getName(root.getNameCount()))))
            throw new NasError(402);
        if (!Files.isDirectory(dir)) throw new NasError(5600);
        if (!Files.isReadable(dir)) throw new NasError(5613);
        boolean perm = String.valueOf(r.p("additional")).contains("perm");
        List<Object> files = new ArrayList<>();
        for (Path p : children(dir, "dir".equals(r.str("filetype")), "desc".equals(r.str("sort_direction")))) {
            // These rights come from what the server process itself may do with the file, whatever
            // account made the request, whereas a real NAS reports the ACL of the signed-in user.
            Object acl = map("append", Files.isWritable(p), "exec", Files.isExecutable(p),
                    "read", Files.isReadable(p), "write", Files.isWritable(p));
            files.add(map("name", p.getFileName().toString(), "path", "/" + rel(p), "isdir", Files.isDirectory(p),
                    "additional", perm ? map("perm", map("acl", acl)) : null));
        }
        return map("files", files, "total", files.size(), "offset", 0);
    }

    private static List<Path> children(Path dir, boolean dirsOnly, boolean desc) {
        try (Stream<Path> s = Files.list(dir)) {
            Comparator<Path> byName = Comparator.comparing(p -> p.getFileName().toString().toLowerCase());
            return s.filter(p -> !p.getFileName().toString().startsWith(".") && !p.getFileName().toString().startsWith("@"))
                    .filter(p -> !dirsOnly || Files.isDirectory(p))
                    .sorted(desc ? byName.reversed() : byName).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private Object create(String name, String dest) throws NasError {
        if (name == null || name.isBlank() || name.equals(".") || name.equals("..") || name.contains("/")
                || name.contains(":")) throw new NasError(403);
        if (name.startsWith("@")) throw new NasError(5619);
        Path parent = resolve(dest);
        if (parent == null) throw new NasError(5616);
        if (parent.equals(root)) throw new NasError(5613);
        if (!Files.isDirectory(root.resolve(parent.getName(root.getNameCount())))) throw new NasError(402);
        if (!Files.isDirectory(parent)) throw new NasError(5616);
        Path dir = parent.resolve(name);
        if (Files.exists(dir)) throw new NasError(5615);
        if (!Files.isWritable(parent)) throw new NasError(5613);
        try {
            Files.createDirectory(dir);
        } catch (IOException e) {
            throw new NasError(5600);
        }
        return map("folders", List.of(map("name", name, "path", "/" + rel(dir), "isdir", true)));
    }
}
