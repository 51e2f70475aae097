/*
 * Compares the ids compiled into the R classes with the resource table loaded at run time, in
 * three ways. Every R.type.name written in the main sources must resolve back to that same name.
 * Every int field whose name the table knows must carry the table's number. Each string field of
 * the base library's R must equal the app's field. The first check scans source text with a regex,
 * skipping R.java, and reflects into the nested R classes by name.
 */
package com.ixmelor.smartfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compiled R and the resource apk that aapt packs must not drift apart. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /**
     * Matches R.type.name only when no word character or dot comes before it, so qualified forms
     * such as android.R.id.x or com.ixmelor.android.R.string.y are not taken as uses of this app's
     * R.
     */
    private static final Pattern R_USE = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void everyFieldTheCodeUsesResolvesToItsName() throws Exception {
        List<String> wrong = new ArrayList<>();
        for (String use : usesInCode()) {
            String[] part = use.split("\\.");
            // Nested classes are named R$type, so a use whose type or field is absent from R
            // throws here and fails the test.
            Field field = Class.forName(R.class.getName() + "$" + part[0]).getField(part[1]);
            // Styleable ints are indices into an attribute array, not resource ids, so they have
            // no name to check. Array-typed fields are skipped as well.
            if (field.getType() != int.class || part[0].equals("styleable")) {
                continue;
            }
            // getResourceName returns the form package:type/name, which is built here to compare
            // against.
            String expected = "com.ixmelor.smartfront:" + part[0] + "/" + part[1];
            try {
                String actual = res.getResourceName(field.getInt(null));
                if (!expected.equals(actual)) {
                    wrong.add(expected + " -> " + actual);
                }
            } catch (Resources.NotFoundException e) {
                wrong.add(expected + " missing");
            }
        }
        assertTrue(String.join("\n", wrong), wrong.isEmpty());
    }

    @Test
    public void everyResourceInTheApkHasItsNumberInR() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                if (field.getType() != int.class) {
                    continue;
                }
                // getIdentifier returns 0 for a name the table lacks; such fields are not checked
                // in this direction.
                int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.ixmelor.smartfront");
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
                }
            }
        }
    }

    @Test
    public void baseLibraryRHasTheAppsNumbers() throws Exception {
        for (Field field : com.ixmelor.android.R.string.class.getFields()) {
            // The library field must hold the same value as the app field of that name, and that
            // value must name the string within the app's package.
            assertEquals(field.getName(), R.string.class.getField(field.getName()).getInt(null), field.getInt(null));
            assertEquals("com.ixmelor.smartfront:string/" + field.getName(), res.getResourceName(field.getInt(null)));
        }
    }

    private static TreeSet<String> usesInCode() throws IOException {
        TreeSet<String> uses = new TreeSet<>();
        // A relative path, resolved against the directory the tests run in.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                if (file.getFileName().toString().equals("R.java")) {
                    continue;
                }
                Matcher m = R_USE.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    uses.add(m.group(1) + "." + m.group(2));
                }
            }
        }
        return uses;
    }
}
