/*
 * Transmits the full pattern once on the transmitter thread. It is queued ahead of RepeatTask, so
 * repeats follow it.
 */
package net.sollalix.ledmote;

class SendOnceTask implements Runnable {
	private final IrProtocol protocol;
	final MapRemote parentRemote;

	public SendOnceTask(MapRemote remote, IrProtocol protocol) {
		this.parentRemote = remote;
		this.protocol = protocol;
	}

	@Override
	public void run() {
		this.parentRemote.transmitter.transmit(protocol.getCarrierFrequency(), protocol.getPattern());			
	}
}
