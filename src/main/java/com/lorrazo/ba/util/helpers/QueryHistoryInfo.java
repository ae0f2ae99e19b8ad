/*
 * Plain holder of fourteen nullable strings. QueryHistoryHelper saves each field under the JSON
 * key of the same name and reads it back with optString and a null default. Putting a null removes
 * the key, so a field that is null stays null after a save and a load.
 */
package com.lorrazo.ba.util.helpers;

/** One saved query of a history_tag screen; param9 holds the history type. */
public class QueryHistoryInfo {
	/**
	 * When an entry is added, older entries with an equal id (null matching null) are dropped.
	 */
	private String id;
	/**
	 * Shown as the text of the entry's row in history_content.
	 */
	private String name;
	private String city;
	private String memo;
	/**
	 * Kept as text; nothing here checks its format.
	 */
	private String queryTime;
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	private String param5;
	private String param6;
	private String param7;
	private String param8;
	private String param9;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getMemo() { return memo; }
	public void setMemo(String memo) { this.memo = memo; }
	public String getQueryTime() { return queryTime; }
	public void setQueryTime(String queryTime) { this.queryTime = queryTime; }
	public String getParam1() { return param1; }
	public void setParam1(String param1) { this.param1 = param1; }
	public String getParam2() { return param2; }
	public void setParam2(String param2) { this.param2 = param2; }
	public String getParam3() { return param3; }
	public void setParam3(String param3) { this.param3 = param3; }
	public String getParam4() { return param4; }
	public void setParam4(String param4) { this.param4 = param4; }
	public String getParam5() { return param5; }
	public void setParam5(String param5) { this.param5 = param5; }
	public String getParam6() { return param6; }
	public void setParam6(String param6) { this.param6 = param6; }
	public String getParam7() { return param7; }
	public void setParam7(String param7) { this.param7 = param7; }
	public String getParam8() { return param8; }
	public void setParam8(String param8) { this.param8 = param8; }
	public String getParam9() { return param9; }
	public void setParam9(String param9) { this.param9 = param9; }
}
