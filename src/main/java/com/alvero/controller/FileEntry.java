/*
 * Holds one immutable file record made of a name, a description, an optional file name and an
 * integer kind; the constructor rejects a null name or description.
 */
package com.alvero.controller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileEntry {
    @NotNull
    public final String name;
    @NotNull
    public final String description;
    @Nullable
    public final String myFileName;
    public final int kind;

    public FileEntry(@NotNull String name, @NotNull String description, @Nullable String fileName, int kind) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.name = name;
        this.description = description;
        this.myFileName = fileName;
        this.kind = kind;
    }

    /**
     * Only the kind value -2 counts as unknown; every other value, including other negatives,
     * returns false.
     */
    public boolean isUnknownKind() {
        return kind == -2;
    }
}
