// Stand-in for the app's XMPP server (Openfire at 203.0.113.10:5222): Apache Vysper embedded on 127.0.0.1:5222.
package coway.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.SimpleUserAuthorization;
import org.apache.vysper.xmpp.delivery.LocalDeliveryUtils;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.RosterSubscriptionMutator;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;

/** Vysper with in-band registration, roster, offline storage, SASL PLAIN without TLS on loopback. */
final class Xmpp {
	static final String SERVICE = "203.0.113.10";
	static final int PORT = 5222;

	/** The XMPP accounts; the backend reads the passwords from here (they change only over XMPP). */
	static final class Accounts extends SimpleUserAuthorization {
		private final Map<String, String> passwords = new ConcurrentHashMap<>();

		@Override
		public void addUser(Entity jid, String password) {
			super.addUser(jid, password);
			passwords.put(jid.getNode(), password);
		}

		@Override
		public void changePassword(Entity jid, String password) throws AccountCreationException {
			super.changePassword(jid, password);
			passwords.put(jid.getNode(), password);
		}

		/** Password of the account whose node is the "$" e-mail, or null when there is none. */
		String password(String node) {
			return passwords.get(node);
		}
	}

	final Accounts accounts = new Accounts();
	private final OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
	/**
	 * Offline stanzas here, and the rosters on the next line, live only in memory and are lost
	 * when the process stops, whereas Openfire keeps both in its database.
	 */
	private final MemoryOfflineStorageProvider offline = new MemoryOfflineStorageProvider();
	private final MemoryRosterManager rosters = new MemoryRosterManager();
	private final XMPPServer server = new XMPPServer(SERVICE);
	private ServerRuntimeContext ctx;

	void start() throws Exception {
		registry.add(accounts);
		registry.add(rosters);
		registry.add(offline);
		server.setStorageProviderRegistry(registry);
		server.addEndpoint(new LoopbackEndpoint());
		// start() builds an SSLContext even if TLS is never offered: an empty key store is enough
		server.setTLSCertificateInfo((InputStream) null, "none");
		server.start();
		server.addModule(new InBandRegistrationModule());
		ctx = server.getServerRuntimeContext();
		DeliveringInternalInboundStanzaRelay inner = new DeliveringInternalInboundStanzaRelay(
				ctx.getServerEnitity(), ctx.getResourceRegistry(), registry) {
			{
				// Vysper's pool of 10 may hand over (or store) two stanzas of one sender in either order; RFC 6120 §10.1 keeps them in order
				executor = Executors.newSingleThreadExecutor();
			}
		};
		inner.setServerRuntimeContext(ctx);
		((StanzaRelayBroker) ctx.getStanzaRelay()).setInternalRelay(subscriptionRelay(inner));
	}

	void stop() {
		server.stop();
	}

	boolean exists(String bareJid) {
		return accounts.verifyAccountExists(EntityImpl.parseUnchecked(bareJid));
	}

	/** Resources of a bare JID that have sent available presence. */
	List<String> availableResources(Entity bare) {
		try {
			return ctx.getResourceRegistry().getAvailableResources(bare.getBareJID());
		} catch (NullPointerException noBoundResource) {
			return List.of();
		}
	}

	/**
	 * Vysper only updates the roster for inbound subscribed/unsubscribe/unsubscribed; the receiver
	 * must also see the presence itself (RFC 6121), or offline storage keeps it for the next login.
	 */
	private StanzaRelay subscriptionRelay(StanzaRelay inner) {
		return (receiver, stanza, failure) -> {
			inner.relay(receiver, stanza, failure);
			if (!PresenceStanza.isOfType(stanza)) return;
			PresenceStanzaType type = new PresenceStanza(stanza).getPresenceType();
			if (type != PresenceStanzaType.SUBSCRIBED && type != PresenceStanzaType.UNSUBSCRIBE
					&& type != PresenceStanzaType.UNSUBSCRIBED) return;
			List<String> resources = availableResources(receiver);
			if (resources.isEmpty()) {
				// the inner relay keeps it for the next login, where it is only handed over: the roster changes now
				offlineRosterChange(receiver.getBareJID(), stanza.getFrom().getBareJID(), type);
			} else {
				for (String resource : resources)
					LocalDeliveryUtils.relayToResourceDirectly(ctx.getResourceRegistry(), resource, stanza);
			}
		};
	}

	/** What delivery would do to an offline receiver's roster item for the sender (RFC 6121). */
	private void offlineRosterChange(Entity receiver, Entity sender, PresenceStanzaType type) {
		try {
			RosterItem item = rosters.getContact(receiver, sender);
			if (item == null) return;
			if (type == PresenceStanzaType.SUBSCRIBED) RosterSubscriptionMutator.getInstance().add(item, SubscriptionType.TO);
			else if (type == PresenceStanzaType.UNSUBSCRIBE) RosterSubscriptionMutator.getInstance().remove(item, SubscriptionType.FROM);
			else RosterSubscriptionMutator.getInstance().remove(item, SubscriptionType.TO);
			rosters.addContact(receiver, item);
		} catch (RosterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vysper 0.7 now and then writes a reply as if it opened the stream (an XML declaration and no end tag; seen on
	 * the SASL success), which ends the client's parse: only the stream element itself is written so.
	 */
	private static final class StreamOpeningEncoder extends StanzaWriterProtocolEncoder {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			Stanza stanza = ((StanzaWriteInfo) message).getStanza();
			super.encode(session, new StanzaWriteInfo(stanza, "stream".equals(stanza.getName())), out);
		}
	}

	/** Like Vysper's TCPEndpoint, bound to the loopback host only, with sessions taken as already encrypted. */
	private static final class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		@Override
		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
				@Override
				public ProtocolEncoder getEncoder(IoSession session) {
					return new StreamOpeningEncoder();
				}
			}));
			acceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
				@Override
				public void sessionCreated(IoSession session) throws Exception {
					super.sessionCreated(session);
					// Vysper offers SASL only once a stream is encrypted; the app logs in with PLAIN over plain TCP
					((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
							.setState(SessionState.ENCRYPTED);
				}
			};
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(Main.HOST, PORT));
		}

		@Override
		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
