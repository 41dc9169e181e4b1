package net.sollalix.ledmote;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Interface to the transmitting device. This class intentionally separates
 * interacting with the transmitter from generating IR patterns.
 */
public class IrTransmitter {
	private Context context;
	private final ConsumerIrManager irManager;
	private boolean usePulseCount;
	
	/**
	 * Only reads the stored format flag; detection runs only when the activity asks for it.
	 */
	public IrTransmitter(Context c) {
		context = c;
		irManager = (ConsumerIrManager)c.getSystemService(Context.CONSUMER_IR_SERVICE); 
		loadPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		logSupportedFrequencies();
	}
	
	/**
	 * The logged list ends with a trailing ", ".
	 */
	private void logSupportedFrequencies() {
		final StringBuilder freqs = new StringBuilder();
		final ConsumerIrManager.CarrierFrequencyRange [] frequencies = irManager.getCarrierFrequencies();
		 
		for (ConsumerIrManager.CarrierFrequencyRange range:frequencies) { 
		 int min = range.getMinFrequency();
		 int max = range.getMaxFrequency();
		  
		 freqs.append(min);
		 if (max != min) {
			 freqs.append(" - ").append(max);
		 }
		 freqs.append(", ");
		} 
		Log.d("IrService", "Supported frequencies: " + freqs);
	}

	/**
	 * Test whether the driver expects the "pulse count" format instead of durations.
	 * 
	 * Transmits a short test pattern and measures how long it takes. If the driver reads the
	 * values as pulse counts, the transmission takes much longer than with durations.
	 */
	private boolean isPulseCountSupported() {
		
		// As durations this takes 20.1 ms. Read as cycle counts at 38 kHz it is 20100 cycles,
		// about 529 ms, hence the 450 ms threshold. This relies on transmit() returning only after
		// sending.
		int pattern[] = {100, 20000};
		
		long start = System.currentTimeMillis();
		this.irManager.transmit(38000, pattern);
		long elapsed = System.currentTimeMillis() - start;
		
		Log.i("IrService", "Tested pattern format. transmit() took " + elapsed + "ms");
		
		return elapsed > 450;
	}
	
	/**
	 * Blocks the calling thread during the test; the result is stored and takes effect at once.
	 */
	public void updatePulseCountSetting() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		boolean res = isPulseCountSupported();
		editor.putBoolean("use_pulse_count", res);
		editor.apply();
		this.usePulseCount = res;
		
	}
    
	/**
     * Transmit packet at {@code carrierFrequency} with the given pulse durations.
     * <p>
     * The first, third, fifth, etc. durations are for pulses, the second, fourth, sixth, etc.
     * durations are for gaps.
     *
     * @param carrierFrequency  The modulation frequency to use.
     * @param durations  Pulse durations in microseconds.
     */
	public void transmit(int carrierFrequency, int[] durations) {
		long start = System.currentTimeMillis();
		Log.d("IrService","using " + (usePulseCount ? "pulse count" : "durations"));
		if (usePulseCount) {
			// Microseconds become carrier cycles, truncated: at 38000 Hz a period is about 26.3
			// µs, so 560 µs becomes 21.
			double periodMicros = 1000000.0 / carrierFrequency;
			int[] pattern = new int[durations.length];
		
			for (int i=0; i < durations.length; ++i) {
				pattern[i] = (int)(durations[i] / periodMicros);
			}
		
			irManager.transmit(carrierFrequency, pattern);
		} else {
			irManager.transmit(carrierFrequency, durations);
		}
		
		int totalDuration = 0;
		for (int i: durations) {
			totalDuration += i;
		}
		
		Log.d("IrService", "transmit() took " + (System.currentTimeMillis() - start) + "ms, should take " + totalDuration / 1000);
		
	}

	/**
	 * A missing key means the durations format.
	 */
	public void loadPreferences(SharedPreferences sp) {
		this.usePulseCount = sp.getBoolean("use_pulse_count", false);
	}

}
