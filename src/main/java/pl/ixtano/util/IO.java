/*
 * Small file helpers. saveText creates missing parent directories and replaces the file's content
 * with UTF-8 bytes, getFiles walks a directory tree and returns only plain files, and delete
 * removes a tree bottom-up.
 */
package pl.ixtano.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class IO {
    public static void saveText(String text, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // wszystkie pliki w katalogu i podkatalogach
    public static ArrayList<File> getFiles(File dir) {
        ArrayList<File> result = new ArrayList<File>();
        // listFiles gives null for a plain file or an unreadable directory, which then adds
        // nothing.
        File[] files = dir.listFiles();
        if ( files != null )
            for ( File f : files ) {
                if ( f.isDirectory() ) result.addAll(getFiles(f));
                else result.add(f);
            }
        return result;
    }

    public static void delete(File file) {
        File[] files = file.listFiles();
        // Children go first because a directory must be empty before File.delete can remove it.
        if ( files != null )
            for ( File f : files ) delete(f);
        file.delete();
    }
}
