/*
 * Keeps one shared map of risk properties and a list of RiskCheck objects, and runs every check on
 * each price allocation or execution instruction that a Strategy proposes. injectRiskProperties
 * loads the properties and initialises each check and BestBuyHelper. Executions reach the checks
 * and BestBuyHelper through updateRiskProperties. setRiskChecks and setRefDataManager must be
 * called first, because the loops use riskChecks and refDataManager directly.
 */
package com.belremex.strategy.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;
import com.belremex.common.staticdata.IAlgoRiskManager;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.IStrategyContainer;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.utils.BestBuyHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlgoRiskManager receives the execution instructions for the strategy engine and the executions that follow.
 * It performs one or more risk checks for each instruction and decides
 * whether to accept or reject the instructions (e.g. orders).
 * @see RiskCheck
 */
public class AlgoRiskManager implements IAlgoRiskManager {
	private static Logger log = LoggerFactory.getLogger(AlgoRiskManager.class);
	
	/**
	 * This map is a collection of risk properties peculiar to the strategy engine. It is passed to each of the
	 * risk checks on initialisation and after every execution.
	 */
	Map<String, String> riskProperties = new HashMap<String, String>();

	/**
	 * Each type of risk property should have a corresponding check class associated with it
	 */
	List<RiskCheck> riskChecks;
	
	/**
	 * The reference data manager
	 * @see IRefDataManager
	 * @see RefData
	 */
	protected IRefDataManager refDataManager;
	
	/**
	 * Merges into the existing map: a name that is already present is overwritten and names
	 * missing from the list are kept. Within one list, the last duplicate wins. Each check is
	 * re-initialised with the whole merged map.
	 */
	public void injectRiskProperties(List<RiskProperty> properties) {
		for(RiskProperty riskProperty : properties) {
			riskProperties.put(riskProperty.getName(), riskProperty.getValue());
		}
		for(RiskCheck riskCheck : riskChecks) {
			riskCheck.init(riskProperties);
		}
		BestBuyHelper.init(riskProperties);
	}

	/**
	 * Tests every allocation of every id, in TreeSet order, against each check in list order. It
	 * returns false at the first failure and skips the remaining checks and allocations. An
	 * instruction with no allocations passes.
	 */
	public boolean checkRiskProperties(Strategy strategy, PriceInstruction priceInstruction) {
		for(String id : priceInstruction.getAllocations().keySet()) {
			TreeSet<PriceAllocation> allocations = priceInstruction.getAllocations().get(id);
			Iterator<PriceAllocation> itr = allocations.iterator();
			while(itr.hasNext()) {
				PriceAllocation allocation = itr.next();
				String symbol = allocation.getSymbol();
				RefData refData = refDataManager.getRefData(symbol);
				for(RiskCheck riskCheck : riskChecks) {
					if(!riskCheck.checkRiskLimit(strategy, refData, allocation)) {
						// Only checks that return a message are logged and paused here.
						// PositionLimitCheck and PriceCheck return null and log and pause inside
						// checkRiskLimit instead.
						if(riskCheck.getViolationMessage() != null) {
							strategy.logError(riskCheck.getViolationMessage());
							strategy.pause();
						}
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public boolean checkRiskProperties(Strategy strategy, ExecutionInstruction executionInstruction) {
		String symbol = executionInstruction.getOrder().getSymbol();
		RefData refData = refDataManager.getRefData(symbol);
		for(RiskCheck riskCheck : riskChecks) {
			if(!riskCheck.checkRiskLimit(strategy, refData, executionInstruction)) {
				if(riskCheck.getViolationMessage() != null) {
					strategy.logError(riskCheck.getViolationMessage());
					strategy.pause();
				}
				return false;
			}
		}
		return true;
	}
	
	public void updateRiskProperties(Strategy strategy, Execution execution, IStrategyContainer strategyContainer) {
		for(RiskCheck riskCheck : riskChecks) {
			riskCheck.updateRiskProperties(execution, riskProperties);
		}
		BestBuyHelper.updateRiskProperties(execution, riskProperties);
	}
	
	/**
	 * Replays executions in list order through the same path that live executions take. A strategy
	 * and container are not needed because updateRiskProperties never reads them.
	 */
	public void injectExecutions(List<Execution> executions) {
		for(Execution execution : executions) {
			updateRiskProperties(null, execution, null);
		}
	}
	
	/**
	 * A null list skips loading and only returns the current properties.
	 */
	public ClientRiskPropertiesRequestEventReply processClientRiskPropertiesRequestEvent(ClientRiskPropertiesRequestEvent event, List<RiskProperty> riskProperties) throws Exception {		
		ClientRiskPropertiesRequestEventReply reply = new ClientRiskPropertiesRequestEventReply(null, null);
		boolean result = false;
		Map<String, String> clientRiskProperties = null;
		try {
			if(riskProperties!=null) {
				injectRiskProperties(riskProperties);
			}
	
			clientRiskProperties = getRiskProperties();
			
			result = true;
			reply.setMessage("Client Properties Request Successfull.");
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			result = false;
			reply.setMessage("Client Properties Request Failed.");
			return reply;
		} finally {
			reply.setClientRiskProperties(clientRiskProperties);
			reply.setClientRiskPropertiesRequestSuccessfull(result);
		}
		
		return reply;
	}
	
	@Override
	public String getRiskPropertyValue(String name) {
		return riskProperties.get(name);
	}
	
	public List<RiskCheck> getRiskChecks() {
		return riskChecks;
	}

	public void setRiskChecks(List<RiskCheck> riskChecks) {
		this.riskChecks = riskChecks;
	}

	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	/**
	 * Returns the live map itself, so changes by the caller or by updateRiskProperty appear in
	 * later lookups and replies.
	 */
	public Map<String, String> getRiskProperties() {
		return riskProperties;
	}
	
	/**
	 * Only changes the map; unlike injectRiskProperties, it does not re-initialise the checks.
	 */
	public void updateRiskProperty(String propertyName, String propertyValue) {
		riskProperties.put(propertyName, propertyValue);
	}

}
