package org.brirarix.action.install;

/**
 * The part of the watch software that a file installs.
 */
public enum ActionType {
	FIRMWARE, RES, FONT, FONT_LATIN, GPS, GPS_CEP
}
