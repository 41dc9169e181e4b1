/*
 * Signals a map entry or NEC spec that cannot be parsed.
 */
package net.sollalix.ledmote;

public class MalformedDataException extends IllegalArgumentException {
	
}
