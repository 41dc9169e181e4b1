package net.sollalix.ledmote;

/**
 * Base for IR encodings. The string constructor parses at once, so bad data fails at construction.
 */
abstract public class IrProtocol {
	public IrProtocol() {}
	
	public IrProtocol(String programData) {
		this.parse(programData);
	}
	abstract public void parse(String spec);
	
	abstract public int[] getPattern();
	
	/**
	 * Carrier frequency in Hz.
	 */
	public int getCarrierFrequency() {
		return 38000;
	}
	
	/**
	 * Get the delay (in milliseconds) before the given repeat packet is sent.
	 * @param repeatCount number of the repeat packet
	 * 
	 * @return delay before that repeat packet
	 */
	abstract public long getRepeatDelay(int repeatCount);
	
	/**
	 * return the timings of the nth repeat packet.
	 */
	abstract public int[] getFrameTimings(int repeatCount);
}
