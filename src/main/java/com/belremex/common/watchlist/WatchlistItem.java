/*
 * Holds one watchlist row as a mutable record: identity and contract terms, server id, touch and
 * last price, the earlier close and implied volatility, buy and sell quantities and positions,
 * today's P&L, average price, expense and MTM, the BF quantity, P&L and price, and greeks both raw
 * and as values. Only the symbol is fixed at construction, and WatchlistData keys rows by it.
 * Every other field starts at null or 0 and changes only through its setter, so no value here is
 * computed from another.
 */
package com.belremex.common.watchlist;

/**
 * A row of the trader's watchlist: an instrument's reference data, market, positions, MTM and greeks.
 */
public class WatchlistItem {

	/**
	 * Key under which WatchlistData stores the row; since it is final, a different symbol needs a
	 * new row.
	 */
	private final String symbol;
	private String instrumentName;
	private String orderSymbol;
	private String underlyingSymbol;
	/**
	 * Held as an int, whereas IPersistenceManager's bhavcopy lookup takes its expiry as a Date.
	 */
	private int expiry;
	private String optionType;
	/**
	 * Kept as text, the same form in which the bhavcopy lookup takes strike price and option type.
	 */
	private String strikePrice;
	private String serverId;
	private double bid;
	private double ask;
	private double ltp;
	private double yesterdayCP;
	private double iv;
	private double buyQty;
	private double sellQty;
	/**
	 * Open and net position are separate stored numbers; setting one leaves the other as it was.
	 */
	private double openPos;
	private double netPos;
	private double lots;
	private double todayPnl;
	private double todayAvgPrice;
	private double todayExpense;
	/**
	 * Today's and total MTM are plain stored values; changing prices or todayPnl does not update
	 * them.
	 */
	private double todayMTM;
	private double totalMTM;
	/**
	 * The three BF fields use getBF and setBF accessor names, so bean tools see properties named
	 * BFQty, BFPnl and BFPrice.
	 */
	private double bfQty;
	private double bfPnl;
	private double bfPrice;
	/**
	 * The raw greeks have setters only; the Value fields below are the ones that can be read back.
	 */
	private double delta;
	private double gamma;
	private double vega;
	private double theta;
	/**
	 * Share names with the SystemGreeks fields; each is set directly, not derived from the raw
	 * greek above.
	 */
	private double deltaValue;
	private double gammaValue;
	private double vegaValue;
	private double thetaValue;

	/**
	 * Only the symbol is set, so an unfilled row reads zero bid, ask and last, which QuoteUtil's
	 * positivity test would reject.
	 */
	public WatchlistItem(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setInstrumentName(String instrumentName) {
		this.instrumentName = instrumentName;
	}

	public String getOrderSymbol() {
		return orderSymbol;
	}

	public void setOrderSymbol(String orderSymbol) {
		this.orderSymbol = orderSymbol;
	}

	public String getUnderlyingSymbol() {
		return underlyingSymbol;
	}

	public void setUnderlyingSymbol(String underlyingSymbol) {
		this.underlyingSymbol = underlyingSymbol;
	}

	public int getExpiry() {
		return expiry;
	}

	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}

	public String getOptionType() {
		return optionType;
	}

	public void setOptionType(String optionType) {
		this.optionType = optionType;
	}

	public String getStrikePrice() {
		return strikePrice;
	}

	public void setStrikePrice(String strikePrice) {
		this.strikePrice = strikePrice;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public double getBid() {
		return bid;
	}

	public void setBid(double bid) {
		this.bid = bid;
	}

	public double getAsk() {
		return ask;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	/**
	 * Bean tools see this getter and setter pair as a property named LTP, not ltp.
	 */
	public double getLTP() {
		return ltp;
	}

	public void setLTP(double ltp) {
		this.ltp = ltp;
	}

	public double getYesterdayCP() {
		return yesterdayCP;
	}

	public void setYesterdayCP(double yesterdayCP) {
		this.yesterdayCP = yesterdayCP;
	}

	public double getIv() {
		return iv;
	}

	public void setIv(double iv) {
		this.iv = iv;
	}

	public void setBuyQty(double buyQty) {
		this.buyQty = buyQty;
	}

	public void setSellQty(double sellQty) {
		this.sellQty = sellQty;
	}

	public double getOpenPos() {
		return openPos;
	}

	public void setOpenPos(double openPos) {
		this.openPos = openPos;
	}

	public double getNetPos() {
		return netPos;
	}

	public void setNetPos(double netPos) {
		this.netPos = netPos;
	}

	public void setLots(double lots) {
		this.lots = lots;
	}

	public double getTodayPnl() {
		return todayPnl;
	}

	public void setTodayPnl(double todayPnl) {
		this.todayPnl = todayPnl;
	}

	public double getTodayAvgPrice() {
		return todayAvgPrice;
	}

	public void setTodayAvgPrice(double todayAvgPrice) {
		this.todayAvgPrice = todayAvgPrice;
	}

	public double getTodayExpense() {
		return todayExpense;
	}

	public void setTodayExpense(double todayExpense) {
		this.todayExpense = todayExpense;
	}

	public double getTodayMTM() {
		return todayMTM;
	}

	public void setTodayMTM(double todayMTM) {
		this.todayMTM = todayMTM;
	}

	public double getTotalMTM() {
		return totalMTM;
	}

	public void setTotalMTM(double totalMTM) {
		this.totalMTM = totalMTM;
	}

	public double getBFQty() {
		return bfQty;
	}

	public void setBFQty(double bfQty) {
		this.bfQty = bfQty;
	}

	public double getBFPnl() {
		return bfPnl;
	}

	public void setBFPnl(double bfPnl) {
		this.bfPnl = bfPnl;
	}

	public double getBFPrice() {
		return bfPrice;
	}

	public void setBFPrice(double bfPrice) {
		this.bfPrice = bfPrice;
	}

	public void setDelta(double delta) {
		this.delta = delta;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public void setVega(double vega) {
		this.vega = vega;
	}

	public void setTheta(double theta) {
		this.theta = theta;
	}

	public double getDeltaValue() {
		return deltaValue;
	}

	public void setDeltaValue(double deltaValue) {
		this.deltaValue = deltaValue;
	}

	public double getGammaValue() {
		return gammaValue;
	}

	public void setGammaValue(double gammaValue) {
		this.gammaValue = gammaValue;
	}

	public double getVegaValue() {
		return vegaValue;
	}

	public void setVegaValue(double vegaValue) {
		this.vegaValue = vegaValue;
	}

	public double getThetaValue() {
		return thetaValue;
	}

	public void setThetaValue(double thetaValue) {
		this.thetaValue = thetaValue;
	}
}
