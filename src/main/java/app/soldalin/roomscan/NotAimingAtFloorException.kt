package app.soldalin.roomscan

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown by addCorner when the centre of the screen doesn't rest on the floor, so there is no
 * point to place.
 */
class NotAimingAtFloorException :
  CodedException("ERR_NOT_AIMING_AT_FLOOR", "Point the centre of the screen at the floor to add a corner.", null)
