/*
 * Resource variant that points at content through a java.io.File held in a public field.
 */
package net.almenex.renderer.internal;

import java.io.File;

/**
 * On-disk resource backed by a file.
 */
public final class FileResource extends Resource {
    public final File file;

    public FileResource(File file) {
        this.file = file;
    }
}
