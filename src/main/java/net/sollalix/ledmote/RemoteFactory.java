/*
 * Every map name yields a MapRemote that reads the raw resource with that name.
 */
package net.sollalix.ledmote;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

public class RemoteFactory {
	public static RemoteControl create(String mapName, Context ctx, Looper transmitterLooper, IrTransmitter transmitter) throws IOException {
		return new MapRemote(mapName, ctx, transmitterLooper, transmitter);
	}

}
