/*
 * Lets a remote be driven by button name: list its names, and start or stop sending one.
 */
package net.sollalix.ledmote;

import java.util.Set;

public interface RemoteControl {
	public Set<String> getButtonNames();
	
	public boolean startSending(String name);
	public boolean stopSending(String name);
}
