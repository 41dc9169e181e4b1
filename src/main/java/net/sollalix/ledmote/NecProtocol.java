/*
 * Parses an "address|addressInverse|command" spec into a cached NEC timing array sent at 38 kHz.
 * It also supplies a fixed repeat frame and repeat delays.
 */
package net.sollalix.ledmote;

import java.util.ArrayList;

public class NecProtocol extends IrProtocol {
	int address, addressInverse, command;
	int[] pattern;
	int totalDuration = 0;
	
	public NecProtocol() {
		super();
	}

	public NecProtocol(String spec) {
		super(spec);
	}

	private int[] buildPattern() {
		final int burstLength = 560;
		
		ArrayList<Integer> pat = new ArrayList<Integer>();
		pat.add(9000);
		pat.add(4500);
		
		// Each byte is sent most significant bit first, and only the low 8 bits of ~command are
		// read. A one is 560 plus 1690 µs; a zero is 560 plus 560.
		for (int b: new int[]{address, addressInverse, command, ~command}) {
			for (int i=0; i<8; ++i) {
				if (((0x80 >> i) & b) != 0) {
					pat.add(burstLength); // one
					pat.add(1690);
				} else {
					pat.add(burstLength); // zero
					pat.add(burstLength);
				}
			}
		}
		
		pat.add(burstLength);
		
		int total = 0;
		for (Integer d: pat) {
			total += d;
		}
		// For address 0, inverse 255, command 0: 13500 + 16×2250 + 16×1120 + 560 = 67980 µs.
		this.totalDuration = total;
		
		int[] patArray = new int[pat.size()];
		for (int i=0; i < pat.size(); ++i) {
			patArray[i] = pat.get(i);
		}
		
		return patArray;
	}
	@Override
	public long getRepeatDelay(int repeatCount) {
		if (repeatCount == 1) {
			// With 67980 µs this gives 42020 / 1000 = 42 ms.
			return (110000 - totalDuration) / 1000; // repeat packets are sent every 110ms
		} else {
			return 110000 / 1000;
		}
	}

	@Override
	public void parse(String spec) {
		String[] spl = spec.split("\\|");
		// some boilerplate to raise our custom MalformedDataException
		if (spl.length != 3) {
			throw new MalformedDataException();
		}
		try {
			address = Integer.parseInt(spl[0]);
			addressInverse = Integer.parseInt(spl[1]);
			command = Integer.parseInt(spl[2]);

			if (address < 0 || addressInverse < 0 || command < 0 ||
					address > 255 || addressInverse > 255 || command > 255) {
				throw new MalformedDataException();
			}

			pattern = this.buildPattern();
		} catch (NumberFormatException e) {
			throw new MalformedDataException();
		}
	}

	@Override
	public int[] getPattern() {
		return pattern;
	}

	@Override
	public int getCarrierFrequency() {
		return 38000;
	}

	@Override
	public int[] getFrameTimings(int repeatCount) {
		// The repeat frame is the same for every count: a 9000 µs burst, a 2250 µs gap and a 560
		// µs burst.
		return new int[] {9000, 2250, 560}; 
	}

}
