/*
 * Sends audit text to a syslog server over one of two transports, chosen by whether a TlsConfig
 * was given. With TLS, init() builds an AuthSSLSocketFactory once, and each message is encoded by
 * RFC5424MessageSimpleEncoder and written to a new TLS socket. Without TLS, init() sets up a Netty
 * bootstrap whose pipeline ends in RFC5424MessageNettyEncoder; each send connects, writes, closes
 * and shuts the event loop group down, so the next send calls init() again. Facility and severity
 * settings apply only to the Netty path, since the TLS path always sends PRI 85.
 */
package com.lorratec.audit.transport.syslog;

import com.lorratec.audit.log.AuditLoggerCategories;
import com.lorratec.audit.transport.syslog.tls.AuthSSLSocketFactory;
import com.lorratec.audit.transport.syslog.tls.KeystoreDetails;
import com.lorratec.audit.transport.syslog.tls.TlsConfig;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class SyslogClient {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT, AuditLoggerCategories.SYSLOG);

	private static final RFC5424Message.Facility DEFAULT_SYSLOG_FACILITY = RFC5424Message.Facility.AUTHPRIV;

	private static final RFC5424Message.Severity DEFAULT_SYSLOG_SEVERITY = RFC5424Message.Severity.NOTICE;

	private static final String DEFAULT_APPLICATION_NAME = "TM";

	private static final String DEFAULT_SYSLOG_MSG_ID = "DICOM+RFC3881";

	private String host;

	private int port;

	private boolean useTls;

	private TlsConfig tlsConfig;

	/**
	 * Both constructors overwrite this default with their argument, including null.
	 */
	private String applicationName = DEFAULT_APPLICATION_NAME;

	private RFC5424Message.Facility facility = DEFAULT_SYSLOG_FACILITY;

	private RFC5424Message.Severity severity = DEFAULT_SYSLOG_SEVERITY;

	private boolean debugMode;

	//TLS Transport specific
	private KeystoreDetails keystoreDetails;
	private KeystoreDetails truststoreDetails;
	private AuthSSLSocketFactory sslSocketFactory;

	//netty Transport specific
	private Bootstrap channelBootstrap;
	private EventLoopGroup workerGroup;

	public SyslogClient(String applicationName, String host, int port) {
		// A null TlsConfig selects the plain Netty transport.
		this(applicationName, host, port, null);
	}

	public SyslogClient(String applicationName, String host, int port, TlsConfig tlsConfig) {
		this.applicationName = applicationName;
		this.host = host;
		this.port = port;
		if (tlsConfig != null) {
			this.useTls = true;
			this.tlsConfig = tlsConfig;
		}
		// init() reads useTls and tlsConfig, so they must be set before this call.
		init();
	}

	private void init() {
		if (isUseTls()) {
			// The key.alias and cert.alias system properties override the default aliases when set
			// to a non-empty value.
			String privateKeyAlias = StringUtils.isNotEmpty(System.getProperty("key.alias")) ? System.getProperty("key.alias") : "lorratec";
			String trustCertKeyAlias = StringUtils.isNotEmpty(System.getProperty("cert.alias")) ? System.getProperty("cert.alias") : "rootca";

			keystoreDetails = new KeystoreDetails(tlsConfig.getKeyStoreUrl(), tlsConfig.getKeyStorePassword(), privateKeyAlias,
				tlsConfig.getKeyPassword());
			// Trust material comes from the same keystore URL and password, so the trusted
			// certificate alias must exist in that store.
			truststoreDetails = new KeystoreDetails(tlsConfig.getKeyStoreUrl(), tlsConfig.getKeyStorePassword(), trustCertKeyAlias);

			sslSocketFactory = new AuthSSLSocketFactory(keystoreDetails, truststoreDetails);
		} else {

			channelBootstrap = new Bootstrap();
			workerGroup = new NioEventLoopGroup();
			channelBootstrap.group(workerGroup);
			channelBootstrap.channel(NioSocketChannel.class);
			channelBootstrap.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					// Checked for each new channel, so the debug LoggingHandler follows the logger
					// level at connect time.
					if (LOGGER.isDebugEnabled()) {
						ch.pipeline().addLast(new LoggingHandler(LogLevel.DEBUG));
					}

					ch.pipeline().addLast(new RFC5424MessageNettyEncoder());
				}
			});
		}

	}

	public void sendMessage(String message) throws IOException {

		if (isUseTls()) {
			sendTlsMessage(message);
		} else {
			// The finally block below shuts the group down after every send, so each later send
			// finds it shutting down and init() creates a fresh bootstrap and group.
			if (workerGroup.isShuttingDown()) {
				init();
			}
			try {
				RFC5424Message.Builder rfcMsgBuilder = RFC5424Message.Builder.create();
				// The local hostname is resolved on every send; an UnknownHostException becomes
				// the IOException thrown below.
				rfcMsgBuilder.hostname(InetAddress.getLocalHost().getHostName());
				rfcMsgBuilder.messageId(DEFAULT_SYSLOG_MSG_ID);
				rfcMsgBuilder.applicationName(applicationName);
				rfcMsgBuilder.facility(facility);
				rfcMsgBuilder.severity(severity);
				rfcMsgBuilder.payload(message);
				// sync() blocks the caller until the connection attempt completes.
				ChannelFuture f = channelBootstrap.connect(host, port).sync();
				// The write and the close are both queued on the channel's event loop in call
				// order, so the close comes after the write.
				f.channel().writeAndFlush(rfcMsgBuilder.build());
				f.channel().close();
			} catch (InterruptedException | UnknownHostException e) {
				throw new IOException("Failed to send message", e);
			} finally {
				// Runs on success and failure alike, releasing the group's threads after every
				// message.
				workerGroup.shutdownGracefully();
			}
		}
	}

	private void sendTlsMessage(String message) throws IOException {

		try {
			RFC5424MessageSimpleEncoder msgEncoder = new RFC5424MessageSimpleEncoder(InetAddress.getLocalHost().getHostName(), applicationName,
				DEFAULT_SYSLOG_MSG_ID);
			byte[] bytes = msgEncoder.getEncodedMessage(message);

			// One TLS connection per message; try-with-resources closes the stream and then the
			// socket.
			try (Socket socket = sslSocketFactory.createSecureSocket(host, port); OutputStream out = socket.getOutputStream();) {
				// Same framing rule as the Netty encoder: a 2000-byte message is preceded by "2000
				// ", while messages of 1024 bytes or fewer go without a prefix.
				if (bytes.length > 1024) {
					out.write((String.valueOf(bytes.length) + " ").getBytes(RFC5424Util.DEFAULT_CHARSET)); // The first bytes are size of the msg and a space
				}
				out.write(bytes);
				out.flush();
			}
		} catch (IOException e) {
			// Logs with host and port, then rethrows so the caller still sees the failure.
			LOGGER.error("Failed to send audit message to SYSLOG://{}:{}", host, port, e);
			throw e;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isUseTls() {
		return useTls;
	}

	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public RFC5424Message.Facility getFacility() {
		return facility;
	}

	public void setFacility(RFC5424Message.Facility facility) {
		this.facility = facility;
	}

	public RFC5424Message.Severity getSeverity() {
		return severity;
	}

	public void setSeverity(RFC5424Message.Severity severity) {
		this.severity = severity;
	}
}
