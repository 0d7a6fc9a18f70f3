// Build step: rewrites the Android Support Library names in the given folder's classes to their
// AndroidX names (what the Android Gradle plugin's Jetifier does), for libraries served only in
// their Support Library build (SmartRefreshLayout). Run with ASM on the class path.
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rewrites, in place, every .class file under the folder given as the first argument, passing each
 * type name through the prefix table below.
 */
public class Jetify {
    /**
     * Keys match as plain name prefixes, not whole packages, so a key ending in a class name also
     * catches that class's inner classes: android/support/v4/view/ViewPager$OnPageChangeListener
     * becomes androidx/viewpager/widget/ViewPager$OnPageChangeListener.
     */
    static final Map<String, String> PREFIXES = Map.of(
            "android/support/annotation/", "androidx/annotation/",
            "android/support/v4/content/", "androidx/core/content/",
            "android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager",
            "android/support/v4/view/", "androidx/core/view/",
            "android/support/v4/widget/", "androidx/core/widget/",
            "android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView",
            "android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout",
            "android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout");

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Map.of gives no iteration order, so the longest matching key is picked
                // explicitly: ViewPager matches both v4/view keys and takes the longer one, while
                // android/support/v4/view/ViewCompat matches only the shorter key and becomes
                // androidx/core/view/ViewCompat.
                String best = null;
                for (String p : PREFIXES.keySet()) {
                    if (name.startsWith(p) && (best == null || p.length() > best.length())) {
                        best = p;
                    }
                }
                // A name that matches no key comes back unchanged.
                return best == null ? name : PREFIXES.get(best) + name.substring(best.length());
            }
        };
        List<Path> classes;
        // All paths are collected and the stream closed before any file is rewritten; without an
        // argument, args[0] throws.
        try (Stream<Path> s = Files.walk(Path.of(args[0]))) {
            classes = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path p : classes) {
            // Flags 0 asks ASM to recompute neither stack sizes nor frames; the existing ones are
            // copied through, with type names remapped.
            ClassWriter w = new ClassWriter(0);
            new ClassReader(Files.readAllBytes(p)).accept(new ClassRemapper(w, remapper), 0);
            // Overwrites the file that was read.
            Files.write(p, w.toByteArray());
        }
    }
}
