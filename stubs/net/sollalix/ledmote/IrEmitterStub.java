// Stand-in for the phone's IR emitter, which Robolectric lacks: the system service behind
// ConsumerIrManager, for tests only. It reports one carrier range, records every transmit and
// returns once the pattern has had its time: read as durations in microseconds, or as carrier
// cycles when readsPulseCounts is set, as some phones' drivers do.
package net.sollalix.ledmote;

import android.hardware.IConsumerIrService;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class IrEmitterStub implements IConsumerIrService {
	public static class Transmit {
		public final int frequency;
		public final int[] pattern;
		public final String thread;

		Transmit(int frequency, int[] pattern) {
			this.frequency = frequency;
			this.pattern = pattern;
			this.thread = Thread.currentThread().getName();
		}
	}

	public final List<Transmit> transmits = new ArrayList<>();
	public boolean readsPulseCounts;

	@Override
	public boolean hasIrEmitter() {
		return true;
	}

	@Override
	public void transmit(String packageName, int carrierFrequency, int[] pattern) {
		transmits.add(new Transmit(carrierFrequency, pattern.clone()));
		long total = 0;
		for (int d : pattern) {
			total += d;
		}
		try {
			Thread.sleep(readsPulseCounts ? total * 1000 / carrierFrequency : total / 1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public int[] getCarrierFrequencies() {
		return new int[] {30000, 57000};
	}

	@Override
	public IBinder asBinder() {
		return null;
	}
}
