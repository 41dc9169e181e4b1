package net.sollalix.ledmote;

/**
 * Unchecked like MalformedDataException, so it ends the map load in MapRemote's constructor.
 */
public class UnsupportedProtocolException extends IllegalArgumentException {
	// thrown when a map entry names a protocol other than NEC
	
}
