/*
 * Action subtype created from a single text string.
 */
package net.almenex.renderer.internal;

public final class TextAction extends Action {

    public TextAction(String text) { }
}
