/*
 * Keeps a most-recent-first list of text lines in the search history file from AppStorage, capped
 * at 50 by addLine. readLines returns the file's lines, addLine rewrites the file with the new
 * line on top, and clear leaves an empty file. All three do their file work while holding the same
 * static lock, so a read never interleaves with a rewrite made through this class. Checked
 * exceptions from file access reach the caller unwrapped through rethrow.
 */
package com.cymezo.photocollector.data;

import com.cymezo.photocollector.main.AppStorage;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

/**
 * Thread safe persistent store.
 */
public final class HistoryStore {
    public static HistoryStore INSTANCE;
    private static KClass<?> lock;
    private static int maxLines;

    static {
        maxLines = 50;
        new HistoryStore();
    }

    private HistoryStore() {
        INSTANCE = this;
        lock = Reflection.getOrCreateKotlinClass(HistoryStore.class);
        maxLines = 50;
    }

    public final List<String> readLines() {
        try {
            synchronized (lock) {
                // A missing file makes this constructor throw FileNotFoundException, which rethrow
                // passes to the caller unchanged.
                Scanner scanner = new Scanner(AppStorage.getSearchHistoryFile());
                List<String> result = new ArrayList<>();
                while (scanner.hasNextLine()) {
                    result.add(scanner.nextLine());
                }
                try {
                    scanner.close();
                } catch (Exception e) {
                    // No op.
                }
                List<String> copy = new ArrayList<>();
                for (String line : result) {
                    copy.add(line);
                }
                return copy;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void addLine(String text) {
        try {
            synchronized (lock) {
                // Construct list of history entries.
                Scanner scanner = new Scanner(AppStorage.getSearchHistoryFile());
                List<String> list = new ArrayList<>();
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    list.add(line);
                }
                try {
                    scanner.close();
                } catch (Exception e) {
                    // No op.
                }

                // Insert this text into the list.
                if (list.size() == maxLines) {
                    // With 50 stored lines, the last and oldest one at index 49 is removed; the
                    // insert below then puts the new text at index 0, so the count stays at 50.
                    // The same text added twice is kept twice.
                    list.remove(list.size() - 1);
                }
                list.add(0, text);

                // Write all entries to file.
                PrintWriter pw = new PrintWriter(AppStorage.getSearchHistoryFile());
                // Creating the PrintWriter above emptied the file, which is why the scanner had to
                // finish reading first; every kept entry is written back, newest first.
                for (String line : list) {
                    pw.println(line);
                }
                try {
                    pw.close();
                } catch (Exception e) {
                    // No op.
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void clear() {
        try {
            synchronized (lock) {
                // Truncate the file, create a new one if necessary.
                AppStorage.getSearchHistoryFile().delete();
                // Deleting and then recreating the file under the lock leaves an empty file, so a
                // later readLines finds zero lines rather than a missing file.
                AppStorage.getSearchHistoryFile().createNewFile();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declaring a RuntimeException result lets callers write throw rethrow(...) so the
        // compiler sees their path end, though this method never returns normally.
        throw (T) thrown;
    }
}
