package com.solrelio.weblink.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class WLFileSystemUtils {

    private WLFileSystemUtils() {
    }

    /**
     * The names along the path, without the root: "/a/b/c.html" gives [a, b, c.html].
     */
    public static List<String> getFileComponents(File file) {
        List<String> components = new ArrayList<>();
        for (String name : file.getPath().split(Pattern.quote(File.separator))) {
            if (!name.isEmpty()) {
                components.add(name);
            }
        }
        return components;
    }

    /**
     * The relative path of the components from (inclusive) to to (exclusive): ("/a/b/c", 1, 3)
     * gives "b/c", and an empty range gives the empty path.
     */
    public static File getFileSubPath(File file, int from, int to) {
        List<String> components = getFileComponents(file);
        return new File(String.join(File.separator, components.subList(from, to)));
    }
}
