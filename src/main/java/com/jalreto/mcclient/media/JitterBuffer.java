/*
 * Orders incoming packets by sequence number in a fixed ring of equal-size slots and hands them
 * out one per playout request. The network side calls put. It places each packet at its offset
 * from the head sequence, drops the oldest slots when a packet lands past the ring, and switches
 * to playing once enough slots hold real packets. The playout side calls nextPacket. It returns
 * erased or silence markers while empty or still buffering, and otherwise dequeues the head slot
 * and counts sequence gaps as lost. Both public methods are synchronized and share readIndex,
 * nextSeq and buffered, and every call returns the same reused holder object.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;

/**
 * Buffer for the incoming RTP packets from the network.
 */
public final class JitterBuffer {
	
	private int startThreshold = 0;
	/**
	 * readIndex is the slot that holds sequence nextSeq; buffered counts the slots from there up
	 * to the highest stored sequence, gaps included.
	 */
	private int readIndex = 0;
	private int nextSeq = INITIAL_SEQUENCE;
	private int buffered = 0;
	/**
	 * Last played sequence, -1 until the first normal packet has been played, so no loss is
	 * counted before then.
	 */
	private int lastSeq = -1;
	private boolean adaptive = false;
	
	private final int packetSize;
	private final byte[] buffer;
	private final int[] slotFilled;
	
	/**
	 * Volatile so that reads outside the synchronized methods see the latest state.
	 */
	private volatile int state;
	
	public static final int RESULT_NONE = 0;
	public static final int RESULT_STORED = 1;
	public static final int RESULT_TOO_LATE = 2;
	public static final int RESULT_DUPLICATE = 3;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	
	public static final int INITIAL_SEQUENCE = -999;
	
	public static final int MAX_LATE_GAP = 100;
	public static final int MAX_SEQUENCE_JUMP = 3000;
	
	public static final int PACKET_NONE = 0;
	public static final int PACKET_NORMAL = 1;
	public static final int PACKET_SILENCE = 2;
	public static final int PACKET_ERASED = 3;
	
	private final BufferedPacket holder;
	private final int slotCount;
	
	public JitterBuffer(int packetSize, int packetInterval) {
	// initialize the JitterMonitor with the packet interval
		JitterMonitor.getInstance().setPacketInterval(packetInterval);
		
		this.packetSize = packetSize;	
		this.state = STATE_IDLE;
		int count = 0;
	
		// Slot count is the configured buffer time divided by the packet interval, rounded up: 110
		// / 20 gives 5 with remainder 10, so 6 slots.
		count = ClientSettings.getJitterBufferSize() / packetInterval;
	
		if ((ClientSettings.getJitterBufferSize() % packetInterval)!=0) {
			count++;
		}
		slotCount = count;
		buffer = new byte[count * packetSize];
		slotFilled = new int[count];
		for (int i = 0; i < count; i++) {
			slotFilled[i] = PACKET_NONE;
		}

		// Playback starts once all but one slot hold packets, e.g. 4 of 5; a single-slot ring
		// needs 1.
		if (count > 1) {
			startThreshold = count - 1;
		} else {
			startThreshold = 1;
		}
		
		holder = new BufferedPacket(packetSize);
	}
	
	private void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}
	
	private int insert(int sequence, byte[] packet, int packetLength) {
		int result = RESULT_NONE;
		
		// For a sequence behind the head, a gap under MAX_LATE_GAP means a late packet. A larger
		// gap is taken as restarted numbering, and the head is moved back so the buffered slots
		// keep their places.
		if (sequence < nextSeq) {
			if (nextSeq - sequence < MAX_LATE_GAP) {
				return RESULT_TOO_LATE;
			} else {
				nextSeq = sequence - buffered;
			}
		}
		
		if (0 == buffered) {
			nextSeq = sequence;
		}
		
		// Offset from the head: nextSeq 10 and sequence 13 give idx 3.
		final int idx = sequence - nextSeq;
		
		// Past the ring end, a jump over MAX_SEQUENCE_JUMP clears everything and stores the packet
		// as the new head. A smaller jump returns RESULT_NONE so that put frees the oldest slot
		// and retries.
		if (idx >= slotCount) {
			if (idx > MAX_SEQUENCE_JUMP) {
				reset();
				return insert(sequence, packet, packetLength);
			}
			
			return RESULT_NONE;
		}
		
		final int slot = (readIndex + idx) % slotCount;
		
		if (slotFilled[slot] != PACKET_NONE) {
			return RESULT_DUPLICATE;
		}
		
		final int offset = packetSize * slot;
		
		// Copies packetLength bytes into this slot's region of the shared array; the rest of the
		// slot keeps whatever bytes it held before.
		System.arraycopy(packet, 0, buffer, offset, packetLength);
		slotFilled[slot] = PACKET_NORMAL;
		
		// Extends buffered over any gap: with nextSeq 10, buffered 2 and sequence 13, buffered
		// becomes 4 and the slot for 12 stays PACKET_NONE.
		if (nextSeq + buffered <= sequence) {
			buffered = idx + 1;
		}
		
		result = RESULT_STORED;
		
		return result;
	}

	private BufferedPacket dequeue() {
		BufferedPacket result = null;
		
		if (buffered > 0) {
			// Copies the whole slot, type included, into the shared holder, which the next call
			// overwrites.
			holder.type = slotFilled[readIndex];
			final int offset = readIndex * packetSize;
			System.arraycopy(buffer, offset, holder.data, 0, packetSize);
			holder.sequence = nextSeq;
			slotFilled[readIndex] = PACKET_NONE;
			nextSeq++;
			readIndex = (readIndex + 1) % slotCount;
			buffered--;
			result = holder;
		}
		
		return result;
	}

	private void discard() {
		slotFilled[readIndex] = PACKET_NONE;
		nextSeq++;
		readIndex = (readIndex + 1) % slotCount;	
		buffered--;
	}

	private static void onEmpty() {
	}
	
	private static void signalIdle() {
		JitterMonitor.getInstance().onIdle();
	}
	
	private synchronized void reset() {
		for (int i = 0; i < slotCount; i++) {
			slotFilled[i] = PACKET_NONE;
		}
		readIndex = 0;
		nextSeq = INITIAL_SEQUENCE;
		buffered = 0;
	}
	
	/**
	 * Get the number of buffered packets.
	 */
	private int getBuffered() {
		return buffered;
	}
	
	private int countFilled() {
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			if (slotFilled[i] == PACKET_NORMAL) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Get the number of buffered bytes.
	 */
	private synchronized int getBufferedBytes() {
		return buffered * packetSize;
	}
	
	private boolean isBuffering() {
		return state == STATE_BUFFERING;
	}
	
	private boolean isPlaying() {
		return state == STATE_PLAYING;
	}

	private boolean isAdaptive() {
		return adaptive;
	}

	private void resetThreshold() {
		startThreshold = 1;
	}
	
	public final synchronized BufferedPacket nextPacket() {
		BufferedPacket result = null;
		int result2;
		int result3;

		PlayoutEvents.getInstance().onPlayoutRequest();
		// An empty ring returns an erased marker and puts the buffer back into buffering until put
		// reaches startThreshold again.
		if (buffered == 0) {	
			state = STATE_BUFFERING;
			holder.type = PACKET_ERASED;
			result = holder;
			onEmpty();
			PlayoutEvents.getInstance().onUnderrun();
		} else if (state == STATE_BUFFERING) {
			// While still buffering, a silence marker is returned and the holder data is left as
			// it was. STATE_IDLE is not held back here, so a non-empty idle buffer dequeues at
			// once.
			holder.type = PACKET_SILENCE;
			result = holder;
			onEmpty();
			PlayoutEvents.getInstance().onUnderrun();		
		} else {
			// dequeue advances the head even when the slot was a gap, so the next request moves on
			// to the following sequence.
			result = this.dequeue();
		
			if (result != null && result.type == JitterBuffer.PACKET_NORMAL) {
				// there was a packet in the buffer
				// 	do some error checking and event raising	
				result.type = PACKET_NORMAL;
				// Lowering the threshold to 1 means that after the next underrun, a single stored
				// packet restarts playback.
				if (adaptive) {
					// we want to play asap
					this.resetThreshold();
				}
				ReceiveStats.getInstance().addPlayedBytes(packetSize);
				
				// check for lost packets
				if (lastSeq >=0) {
					// The sequence jump minus one is the loss: last 5 and now 8 gives 2 lost.
					result2 = result.sequence - lastSeq;
					if (result2 > 1 ) {
						result3 = result2 -1;
						JitterMonitor.getInstance().addLostPackets(result3);
					} 
				}		
				lastSeq = result.sequence;
				
			} else {
				// no playable packet in the slot: report it and return the "empty" result
				result.type = PACKET_NONE;
				PlayoutEvents.getInstance().onUnderrun();
				JitterBuffer.signalIdle();
			}
		}
		return result;
	}

	public final synchronized void put(int sequence, byte[] packet,
			int packetLength) {
		int result;
		
		PlayoutEvents.getInstance().onPacketArrived();
		result = insert(sequence, packet, packetLength);
		
		// Each pass drops the head slot, stored or not, and retries until the packet fits or is
		// rejected.
		while (result == RESULT_NONE) {
			//			 discard a spot in buffer
			slotFilled[readIndex] = PACKET_NONE;
			nextSeq++;
			readIndex = (readIndex + 1) % slotCount;	
			buffered--;
		
			result = insert(sequence, packet, packetLength);
			
			// An overrun is reported when the slot now at the head holds a stored packet.
			if (slotFilled[readIndex] == PACKET_NORMAL) {
				PlayoutEvents.getInstance().onOverrun();
			}
		}

		if (result == RESULT_STORED) {
			if (state != STATE_PLAYING) {
				int count = 0;
				// Only real packets count toward startThreshold, not gap slots.
				for (int i = 0; i < slotCount; i++) {
					if (slotFilled[i] == PACKET_NORMAL) {
						count++;
					}
				}
				
				if (count >= startThreshold) {
					state = STATE_PLAYING;
				}
			}
		} else {
			// Late and duplicate packets are both reported as discarded.
			PlayoutEvents.getInstance().onPacketDiscarded();
		}
	}
	
	public final int getPacketSize() {
		return packetSize;
	}
}
