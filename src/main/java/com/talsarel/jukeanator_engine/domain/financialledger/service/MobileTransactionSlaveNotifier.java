package com.talsarel.jukeanator_engine.domain.financialledger.service;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.LocalMobileTransactionDto;
import com.talsarel.jukeanator_engine.domain.financialledger.event.MobilePurchaseRecordedEvent;
import com.talsarel.jukeanator_engine.domain.location.service.SlaveCommandGateway;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Master-mode only: forwards each recorded mobile purchase ({@link LocalMobileTransactionDto}) to the
 * slave of its location through the {@link SlaveCommandGateway}.
 * <p>
 * The push runs on a single daemon thread so it never blocks the caller that published the
 * {@link MobilePurchaseRecordedEvent}.
 * <p>
 * <strong>Failures are ignored</strong> (only logged): the slave's catch-up pull recovers missed
 * mobile transactions.
 */
@Component
@ConditionalOnProperty(name = "app.mode", havingValue = "master")
public class MobileTransactionSlaveNotifier {

	private static final Logger log = LoggerFactory.getLogger(MobileTransactionSlaveNotifier.class);

	/** Command name under which a mobile purchase is sent to the slave. */
	public static final String RECORD_MOBILE_TRANSACTION_COMMAND = "recordMobileTransaction";

	private final SlaveCommandGateway slaveCommandGateway;

	/**
	 * Single daemon thread that pushes recorded purchases to the slave.
	 */
	private final ExecutorService notifyExecutor = Executors.newSingleThreadExecutor(r ->
	{
		// A fixed thread name makes the notifier easy to find in thread dumps and logs.
		Thread t = new Thread(r, "mobile-transaction-slave-notifier");
		// Daemon, so a push still waiting on the slave never keeps the JVM from exiting.
		t.setDaemon(true);
		return t;
	});

	public MobileTransactionSlaveNotifier(SlaveCommandGateway slaveCommandGateway) {
		this.slaveCommandGateway = slaveCommandGateway;
	}

	@PreDestroy
	public void shutdown() {
		// Pushes still queued are dropped at shutdown; the slave's catch-up pull recovers them.
		this.notifyExecutor.shutdownNow();
	}

	/** Push the just-recorded mobile purchase to the slave off the caller's thread. */
	@EventListener
	public void handleMobilePurchaseRecordedEvent(MobilePurchaseRecordedEvent event) {
		// Read once on the publishing thread so the task holds only the transaction, not the
		// event.
		LocalMobileTransactionDto transaction = event.transaction();
		// A single thread sends pushes one at a time in the order the events were published.
		this.notifyExecutor.submit(() -> {
			try {
				// Catching Throwable keeps one failed push from ending the task quietly and losing
				// the log line.
				this.slaveCommandGateway.sendCommand(transaction.locationId(), RECORD_MOBILE_TRANSACTION_COMMAND, transaction);
			} catch (Throwable t) {
				// Recoverable: the slave's catch-up pull picks the transaction up later.
				log.info("Could not push mobile purchase {} to locationId {} -- the slave's catch-up pull will recover it: {}",
				         transaction.persistentIdentity(), transaction.locationId(), t.getMessage());
			}
		});
	}
}
