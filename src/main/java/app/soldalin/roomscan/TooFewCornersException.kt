/*
 * Coded error that finishRoom throws when fewer than three corners exist.
 */
package app.soldalin.roomscan

import expo.modules.kotlin.exception.CodedException

class TooFewCornersException :
  CodedException("ERR_TOO_FEW_CORNERS", "Add at least three corners before finishing the room.", null)
