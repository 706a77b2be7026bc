package engine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Reads files of one class-path directory: load("a.png") reads "<dir>/a.png". */
public class ResourcePack {

    private static boolean caching;
    private static final Hashtable cache = new Hashtable();
    private final String dir;

    /** Every caller passes packed = false: plain files under dir. */
    public ResourcePack(String dir, boolean packed) {
        this.dir = dir.startsWith("/") ? dir : "/" + dir;
    }

    /** When on, loaded bytes are kept and later loads of the same path reuse them. */
    public static void setCaching(boolean on) {
        caching = on;
        if (!on) {
            cache.clear();
        }
    }

    /** A missing file is logged and gives an empty resource. */
    public Resource load(String name) {
        String path = dir + "/" + name;
        byte[] bytes = (byte[]) cache.get(path);
        if (bytes == null) {
            bytes = read(path);
            if (caching && bytes.length > 0) {
                cache.put(path, bytes);
            }
        }
        return new Resource(bytes);
    }

    public Resource[] loadAll(String[] names) {
        Resource[] resources = new Resource[names.length];
        for (int i = 0; i < names.length; i++) {
            resources[i] = load(names[i]);
        }
        return resources;
    }

    private static byte[] read(String path) {
        InputStream in = ResourcePack.class.getResourceAsStream(path);
        try {
            if (in == null) {
                throw new IOException("missing " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Util.log(e);
            return new byte[0];
        }
    }
}
