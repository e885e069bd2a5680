/*
 * Event named "setOrientationProperties" that carries the requested OrientationMode, fixed at
 * construction.
 */
package net.almenex.renderer.internal;

public final class SetOrientationCommand extends Event {
    public final OrientationMode forceOrientation;

    public SetOrientationCommand(OrientationMode properties) {
        super("setOrientationProperties");
        this.forceOrientation = properties;
    }
}
