package com.jalreto.stack.gov.nist.microedition.sip;

import android.javax.sip.ClientTransaction;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionAlreadyExistsException;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.message.Request;

import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * A listening point and its provider. Incoming requests are queued and announced to the
 * listener; responses, timeouts and transport errors go to the client connection that sent the
 * request.
 */
final class SipConnectionNotifierImpl implements SipConnectionNotifier, SipListener {

	final SipStack stack;
	final SipProvider provider;
	private final SipStackConnector connector;
	private final ListeningPoint point;
	private final LinkedList<SipServerConnectionImpl> incoming = new LinkedList<SipServerConnectionImpl>();
	/** INVITEs without a final response yet, by Call-ID and CSeq number, for CANCEL. */
	private final Map<String, SipServerConnectionImpl> pendingInvites = new HashMap<String, SipServerConnectionImpl>();
	private volatile SipServerConnectionListener listener;
	private volatile boolean closed;

	SipConnectionNotifierImpl(SipStack stack, SipStackConnector connector, SipProvider provider, ListeningPoint point)
			throws IOException {
		this.stack = stack;
		this.connector = connector;
		this.provider = provider;
		this.point = point;
		try {
			provider.addSipListener(this);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public SipServerConnection acceptAndOpen() throws IOException {
		synchronized (incoming) {
			while (incoming.isEmpty()) {
				if (closed) {
					throw new IOException("notifier closed");
				}
				try {
					incoming.wait();
				} catch (InterruptedException e) {
					throw new IOException("interrupted");
				}
			}
			return incoming.removeFirst();
		}
	}

	@Override
	public void setListener(SipServerConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getLocalPort() throws IOException {
		return point.getPort();
	}

	@Override
	public SipStackConnector getStackConnector() {
		return connector;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		synchronized (incoming) {
			incoming.notifyAll();
		}
		provider.removeSipListener(this);
		try {
			stack.jainStack.deleteSipProvider(provider);
			stack.jainStack.deleteListeningPoint(point);
		} catch (Exception e) {
			// the stack was stopped already
		}
	}

	private static String inviteKey(Request request) {
		return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId() + ' '
				+ ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
	}

	/** The INVITE's final response was sent. */
	void inviteAnswered(SipServerConnectionImpl invite) {
		synchronized (pendingInvites) {
			pendingInvites.remove(inviteKey(invite.request));
		}
	}

	/** A CANCEL was answered: the INVITE it cancels gets 487 if it had no final response. */
	void inviteCancelled(Request cancel) {
		SipServerConnectionImpl invite;
		synchronized (pendingInvites) {
			invite = pendingInvites.remove(inviteKey(cancel));
		}
		if (invite != null) {
			invite.sendRequestTerminated();
		}
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		ServerTransaction transaction = event.getServerTransaction();
		if (transaction == null && !Request.ACK.equals(request.getMethod())) {
			try {
				transaction = provider.getNewServerTransaction(request);
			} catch (TransactionAlreadyExistsException e) {
				return; // a retransmission
			} catch (Exception e) {
				return; // JAIN-SIP has answered it
			}
		}
		SipServerConnectionImpl connection = new SipServerConnectionImpl(this, request, transaction,
				event.getDialog() != null ? event.getDialog() : transaction != null ? transaction.getDialog() : null);
		if (Request.INVITE.equals(request.getMethod())) {
			synchronized (pendingInvites) {
				pendingInvites.put(inviteKey(request), connection);
			}
		}
		synchronized (incoming) {
			incoming.addLast(connection);
			incoming.notifyAll();
		}
		SipServerConnectionListener l = listener;
		if (l != null) {
			l.notifyRequest(this);
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		ClientTransaction transaction = event.getClientTransaction();
		if (transaction != null && transaction.getApplicationData() instanceof SipClientConnectionImpl) {
			((SipClientConnectionImpl) transaction.getApplicationData()).responseReceived(event.getResponse(),
					transaction, event.getDialog());
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		ClientTransaction transaction = event.getClientTransaction();
		if (!event.isServerTransaction() && transaction != null
				&& transaction.getApplicationData() instanceof SipClientConnectionImpl) {
			((SipClientConnectionImpl) transaction.getApplicationData()).failed();
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		if (stack.connectionListener != null) {
			stack.connectionListener.connectionLost(event.getHost(), event.getPort(), event.getTransport());
		}
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
