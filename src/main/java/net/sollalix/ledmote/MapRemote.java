package net.sollalix.ledmote;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Emulate an infrared remote control whose buttons are read from a raw map file.
 * A remote is basically an associative array of button names to IR protocol programs.
 */
public class MapRemote implements RemoteControl {
	/**
	 * Maps button name to IrProtocol. For a duplicate name, the last line read wins.
	 */
	protected final Map<String, IrProtocol> buttons;
	private String activeButton;
	final Handler handler;
	final IrTransmitter transmitter;
	private RepeatTask repeatTask;
	
	/**
	 * Split with limit 2 so the program data keeps its own '|' separators: "NEC|1|254|7" gives
	 * "NEC" and "1|254|7".
	 */
	protected static IrProtocol parseProtocol(String s) {
		String[] parts = s.split("\\|", 2);
		if (parts.length < 2) {
			throw new MalformedDataException();
		}
		String protoName = parts[0];
		String programData = parts[1];
		if (!protoName.equals("NEC")) {
			throw new UnsupportedProtocolException();
		} else {
			return new NecProtocol(programData);
		}
	}
	
	/**
	 * Constructor
	 * @param name Name of the raw resource holding the remote control program file
	 * @param ctx Context. Used for loading the remote control program file
	 * @param transmitterLooper Looper of the thread which transmits our IR patterns
	 * @param transmitter Transmitter object which sends IR patterns 
	 * @throws IOException
	 */
	public MapRemote(String name, Context ctx, Looper transmitterLooper, IrTransmitter transmitter) throws IOException {
		String line;
		
		/// Parse remote program file. Format is:
		/// buttonname1:NEC|address|addressInverse|command
		/// buttonname2:NEC|address|addressInverse|command
		/// Lines starting with "#" are skipped.
		
		
		this.transmitter = transmitter;
		
		Resources res = ctx.getResources();
		InputStream mapFile = res.openRawResource(res.getIdentifier(name, "raw", ctx.getPackageName()));
		BufferedReader br = new BufferedReader(new InputStreamReader(mapFile));
		
		this.buttons = new HashMap<String, IrProtocol>();
		try {
			while ((line = br.readLine()) != null) {
				if (!line.startsWith("#")) {
					// split "name:data"
					String[] spl = line.split(":");
					// Names cannot contain ':'. A parse error on any line aborts the whole load with
					// an unchecked exception.
					this.buttons.put(spl[0], parseProtocol(spl[1]));
				}
			}
		} finally {
			br.close();
		}

		// All tasks run on the transmitter thread's looper, so the UI thread never waits on
		// transmit().
		this.handler = new Handler(transmitterLooper);
	}
	
	
	@Override
	public Set<String> getButtonNames() {
		return this.buttons.keySet();
	}
	
	@Override
	public boolean startSending(String name) {
		boolean retval = false;
		
		/// send the signal once, then keep sending repeat packets with the protocol's repeat delay
		if (this.activeButton == null && this.buttons.containsKey(name)) {
			// Only one button sends at a time. Presses on others are ignored and return false
			// until it is released.
			this.activeButton = name;
			// Both posts go to the same queue, so the full frame is sent before the first repeat.
			handler.post(new SendOnceTask(this, this.buttons.get(this.activeButton)));
			this.repeatTask = new RepeatTask(this, this.buttons.get(this.activeButton));
			retval = handler.post(this.repeatTask);
		}
		return retval;
	}
	
	@Override
	public boolean stopSending(String name) {
		if (name.equals(this.activeButton)) {
			// Removes the pending repeat; a transmit already running still finishes.
			handler.removeCallbacks(this.repeatTask);
			this.repeatTask = null;
			this.activeButton = null;
			return true;
		} else {
			return false;
		}
	}
}
