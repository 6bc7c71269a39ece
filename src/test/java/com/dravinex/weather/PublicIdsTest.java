/*
 * Checks each resource pinned in public.xml against the generated R class: a regex pulls the type,
 * name and hex id from every matching tag, reflection reads the static field R$type.name, and the
 * two ids must be equal.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each resource pinned in public.xml must carry the id that R.java gives it. */
public class PublicIdsTest {

    @Test
    public void publicXmlMatchesRJava() throws Exception {
        String xml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()),
                StandardCharsets.UTF_8);
        // Only tags with the attributes in exactly this order, double-quoted, with a lowercase hex
        // id, match; any other spelling is skipped, not failed.
        Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
        int count = 0;
        while (m.find()) {
            Class<?> type = Class.forName("com.dravinex.weather.R$" + m.group(1));
            int id = type.getField(m.group(2)).getInt(null);
            assertEquals(m.group(1) + "/" + m.group(2), Integer.parseInt(m.group(3), 16), id);
            count++;
        }
        // Fails when the regex matched nothing, so the test cannot pass having checked no entries.
        assertTrue(count > 0);
    }
}
