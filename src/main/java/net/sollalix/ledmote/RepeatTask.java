/*
 * Sends the repeat frame, then runs again after each delay until stopSending removes it. The next
 * run is posted before transmitting, so removeCallbacks can cancel it.
 */
package net.sollalix.ledmote;

class RepeatTask implements Runnable {
	private final IrProtocol protocol;
	final MapRemote parentRemote;
	private int repeatCount;

	public RepeatTask(MapRemote remote, IrProtocol protocol) {
		this.parentRemote = remote;
		this.protocol = protocol;
		repeatCount = 1;
	}

	@Override
	public void run() {
		this.parentRemote.handler.postDelayed(this, this.protocol.getRepeatDelay(repeatCount+1));
		this.parentRemote.transmitter.transmit(protocol.getCarrierFrequency(), protocol.getFrameTimings(repeatCount));			
		++repeatCount;
	}
}
