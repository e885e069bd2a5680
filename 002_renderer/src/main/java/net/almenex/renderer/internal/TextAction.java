/*
 * Resource subtype created from a single text string.
 */
package net.almenex.renderer.internal;

public final class TextAction extends Resource {

    public TextAction(String text) { }
}
