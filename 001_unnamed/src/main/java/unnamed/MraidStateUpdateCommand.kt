/*
 * Wraps a ForceOrientation value as an MraidCommand named setOrientationProperties.
 */
package unnamed

class MraidStateUpdateCommand(val forceOrientation: ForceOrientation) :
  MraidCommand("setOrientationProperties")
