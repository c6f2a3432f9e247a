package org.zeroturnaround.bundled.org.apache.commons.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * Enumerates the modes passed to the RandomAccessFile constructor.
 *
 * @see RandomAccessFile
 */
public enum RandomAccessFileMode {

    /** Open for reading only. Invoking any of the write methods of the resulting object will cause an {@link java.io.IOException} to be thrown. */
    READ_ONLY("r"),
    /** Open for reading and writing. If the file does not already exist then an attempt will be made to create it. */
    READ_WRITE("rw"),
    /**
     * Open for reading and writing, as with {@code "rw"}, and also require that every update to the file's content or metadata be written synchronously to the underlying storage device.
     */
    READ_WRITE_SYNC_ALL("rws"),
    /**
     * Open for reading and writing, as with {@code "rw"}, and also require that every update to the file's content be written synchronously to the underlying storage device.
     */
    READ_WRITE_SYNC_CONTENT("rwd");

    /**
     * The exact mode string passed to RandomAccessFile. The constants supply only "r", "rw", "rws"
     * and "rwd".
     */
    private final String mode;

    /**
     * Constructs a new mode.
     *
     * @param mode
     *            See the enum value's documentation.
     */
    private RandomAccessFileMode(final String mode) {
        this.mode = mode;
    }

    /**
     * Creates a new RandomAccessFile for this mode.
     *
     * @param file
     *            the file object
     * @return a new RandomAccessFile
     * @throws FileNotFoundException
     *             if the mode is {@code "r"} but the given file object does not denote an existing regular file, or if the mode begins with {@code "rw"} but the given file
     *             object does not denote an existing, writable regular file and a new regular file of that name cannot be created, or if some other error occurs while
     *             opening or creating the file
     */
    public RandomAccessFile create(final File file) throws FileNotFoundException {
        // The "rw" modes may create the file as a side effect of opening it. "r" never creates a
        // file.
        return new RandomAccessFile(file, mode);
    }

    /**
     * Creates a new RandomAccessFile for this mode.
     *
     * @param file
     *            the file object
     * @return a new RandomAccessFile
     * @throws FileNotFoundException
     *             if the mode is {@code "r"} but the given file object does not denote an existing regular file, or if the mode begins with {@code "rw"} but the given file
     *             object does not denote an existing, writable regular file and a new regular file of that name cannot be created, or if some other error occurs while
     *             opening or creating the file
     */
    public RandomAccessFile create(final Path file) throws FileNotFoundException {
        // Converts through Path.toFile, so only paths from the default file system work. Other
        // paths throw UnsupportedOperationException before any file is opened.
        return create(file.toFile());
    }

    /**
     * Creates a new RandomAccessFile for this mode.
     *
     * @param name
     *            the name of the file
     * @return a new RandomAccessFile
     * @throws FileNotFoundException
     *             if the mode is {@code "r"} but the given string does not denote an existing regular file, or if the mode begins with {@code "rw"} but the given string
     *             does not denote an existing, writable regular file and a new regular file of that name cannot be created, or if some other error occurs while opening
     *             or creating the file
     */
    public RandomAccessFile create(final String name) throws FileNotFoundException {
        return new RandomAccessFile(name, mode);
    }

    @Override
    public String toString() {
        // Returns the raw mode string, so READ_WRITE_SYNC_ALL prints "rws". Use name() to get the
        // constant's name.
        return mode;
    }
}
