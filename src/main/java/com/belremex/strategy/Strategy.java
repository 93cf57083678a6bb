package com.belremex.strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What every strategy of the engine has: an id, a name, a log, and a pause switch the risk checks use.
 */
public abstract class Strategy {

	private static final Logger log = LoggerFactory.getLogger(Strategy.class);

	private String id;
	private String strategyName;
	private boolean paused;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStrategyName() {
		return strategyName;
	}

	public void setStrategyName(String strategyName) {
		this.strategyName = strategyName;
	}

	public void logInfo(String message) {
		log.info(id + ": " + message);
	}

	public void logError(String message) {
		log.error(id + ": " + message);
	}

	public void pause() {
		logInfo("Strategy paused");
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}
}
