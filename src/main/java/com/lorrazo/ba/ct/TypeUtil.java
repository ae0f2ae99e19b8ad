package com.lorrazo.ba.ct;

import android.content.Context;

import com.lorrazo.ba.util.ArrayMap;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TypeUtil {
	
	public static int ObjectToInt(Object paramObject) {
		return NumberConverter.ObjectToInt(paramObject);
	}
	
	public static int ObjectToIntDef(Object paramObject, int defval) {
		try {
			if (paramObject == null) return defval;
			return NumberConverter.ObjectToInt(paramObject);
		} catch (Exception e) {
			return defval;
		} 
	}
	
	public static long ObjectToLong(Object paramObject) {
		return NumberConverter.ObjectToLong(paramObject);
	}
	
	public static double ObjectToDouble(Object paramObject) {
		return NumberConverter.ObjectToDouble(paramObject);
	}
	
	public static double ObjectToDoubleDef(Object paramObject, double defval) {
		try {
			if (paramObject == null) return defval;
			return ObjectToDouble(paramObject);
		} catch (Exception e) {
			return defval;
		} 
	}
	 
	
	public static boolean ObjectToBoolean(Object paramObject) {
		if (paramObject == null) return false;
		if (paramObject instanceof Boolean) return (Boolean)paramObject;
		if (paramObject instanceof Number) {
			return (ObjectToIntDef(paramObject, 0) > 0);
		}
		if (paramObject instanceof String) {
			String v = (String)paramObject;
			return "1".equals(v) || "true".equalsIgnoreCase(v);
		}
		return false;
	}
	
	public static String ObjToStrNotNull(Object paramObject) {
		String s = ObjToStr(paramObject);
		if (s == null || "null".equalsIgnoreCase(s)) return "";
		return s;
	}
    public static String ObjToStr(Object paramObject)
    {
      return ObjectToString(paramObject);
    }
    
    public static String ObjectToString(Object paramObject)
    {
      if (paramObject == null) return null;
      if (paramObject instanceof String) return (String)paramObject;
      if (paramObject instanceof Date) return DateTimeConverter.DateTimeToStr((Date)paramObject);
      return paramObject.toString();
    }
	
	public static java.util.Date StrToDate(String paramString) {
		return DateTimeConverter.StrToDateTime(paramString);
	}
	
	public static java.util.Date ObjectToDate(Object paramObject) {
		if (paramObject == null) return null;
		if (paramObject instanceof Date) return (Date)paramObject;
		return StrToDate(ObjectToString(paramObject));
	}
	
	public static java.util.Date CalendarToDate(Calendar cal){
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH)+1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int mi = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		String str = Integer.toString(y)+"-"+Integer.toString(m)+"-"+Integer.toString(d)+" "+Integer.toString(h)+":"+Integer.toString(mi)+":"+Integer.toString(s);
		return StrToDate(str);
	}
  
    public static class DateTypeConverter
    {
	    private static final String DATE_FORMAT = "yyyy-MM-dd";
	    private static final String DATE_FORMAT2 = "yyyy年MM月dd日";
	    private static final String DATE_FORMAT3 = "yyyyMMdd";
	    private static final String DATE_FORMAT4 = "yyyy年MM月";
	    private static final String DATE_FORMAT5 = "yyyyMM";
	    private static final String DATE_FORMAT6 = "yyyy/MM/dd"; 
        private static final DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        private static final DateFormat format2 = new SimpleDateFormat(DATE_FORMAT2);
        private static final DateFormat format3 = new SimpleDateFormat(DATE_FORMAT3);
        private static final DateFormat format4 = new SimpleDateFormat(DATE_FORMAT4);
        private static final DateFormat format5 = new SimpleDateFormat(DATE_FORMAT5);
        private static final DateFormat format6 = new SimpleDateFormat(DATE_FORMAT6); 
        
        public static synchronized Date StrToDate(String paramString)
        {
          if (paramString == null) return null; 
          if ("".equals(paramString)) return null;
          if ("null".equals(paramString)) return null;
          try {
        	  return new Date(format.parse(paramString).getTime());
          } 
          catch (ParseException e0) { 
        	  try {
            	  return new Date(format2.parse(paramString).getTime());
              } 
              catch (ParseException e1) { 
	        	  try {
	            	  return new Date(format3.parse(paramString).getTime()); 
	              } 
	              catch (ParseException e2) { 
	            	  try {
		            	  return new Date(format4.parse(paramString).getTime()); 
		              } 
		              catch (ParseException e3) { 
			        	  try {
			            	  return new Date(format5.parse(paramString).getTime()); 
			              } 
			              catch (ParseException e4) { 
				        	  try {
				            	  return new Date(format6.parse(paramString).getTime());  
				              } 
				              catch (ParseException e5) {  
				              }
			              }
		              }
	              }
              }
        	  throw new RuntimeException(UserApp.getResStringFmt("ba_typeutil_date_format_error","%s 日期格式错误：日期格式应为“%s”、“%s”、“%s”或“%s”，例如“2008-01-01”，“2008年01月01日”，“2008年01月”，“20080101”",paramString,DATE_FORMAT,DATE_FORMAT2,DATE_FORMAT3,DATE_FORMAT4));
          }
        }
        
        public static synchronized String DateToStr(Date date)
        {
          return format.format(date);
        }
 
    }
    
    public static class DateTimeConverter
    {
	    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	    private static final String DATE_FORMAT2 = "yyyy/MM/dd HH:mm:ss";
	    private static final String DATE_FORMAT3 = "yyyy年MM月dd日 HH时mm分ss秒";
	    private static final String DATE_FORMAT4 = "yyyy年MM月dd日 HH时mm分";
	    private static final String DATE_FORMAT5 = "yyyy年MM月dd日 HH:mm";
	    private static final String DATE_FORMAT6 = "yyyy-MM-dd HH:mm";
	    private static final String DATE_FORMAT7 = "yyyy年MM月dd日";
	    private static final String DATE_FORMAT8 = "yyyy-MM-dd";
	    private static final String DATE_FORMAT9 = "yyyy/MM/dd";
	    private static final String DATE_FORMAT10 = "yyyyMMddHHmmss";
	    private static final String DATE_FORMAT11 = "yyyyMMdd HH:mm:ss";
	    private static final String DATE_FORMAT12 = "yyyyMMdd HH:mm";
	    private static final String DATE_FORMAT13 = "HH:mm:ss";
	    private static final String DATE_FORMAT14 = "HH:mm";
	    private static final String DATE_FORMAT15 = "yyyy年MM月";
	    private static final String DATE_FORMAT16 = "yyyyMMdd";
	    private static final String DATE_FORMAT17 = "yyyyMM";
	    private static final String DATE_FORMAT18 = "yyyy/MM/dd HH:mm"; 
        private static final DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        private static final DateFormat format2 = new SimpleDateFormat(DATE_FORMAT2);
        private static final DateFormat format3 = new SimpleDateFormat(DATE_FORMAT3);
        private static final DateFormat format4 = new SimpleDateFormat(DATE_FORMAT4);
        private static final DateFormat format5 = new SimpleDateFormat(DATE_FORMAT5);
        private static final DateFormat format6 = new SimpleDateFormat(DATE_FORMAT6);
        private static final DateFormat format7 = new SimpleDateFormat(DATE_FORMAT7);
        private static final DateFormat format8 = new SimpleDateFormat(DATE_FORMAT8);
        private static final DateFormat format9 = new SimpleDateFormat(DATE_FORMAT9);
        private static final DateFormat format10 = new SimpleDateFormat(DATE_FORMAT10);
        private static final DateFormat format11 = new SimpleDateFormat(DATE_FORMAT11);
        private static final DateFormat format12 = new SimpleDateFormat(DATE_FORMAT12);
        private static final DateFormat format13 = new SimpleDateFormat(DATE_FORMAT13);
        private static final DateFormat format14 = new SimpleDateFormat(DATE_FORMAT14);
        private static final DateFormat format15 = new SimpleDateFormat(DATE_FORMAT15);
        private static final DateFormat format16 = new SimpleDateFormat(DATE_FORMAT16);    
        private static final DateFormat format17 = new SimpleDateFormat(DATE_FORMAT17);   
        private static final DateFormat format18 = new SimpleDateFormat(DATE_FORMAT18);   
        private static final DateFormat[] formatArray = new DateFormat[]{
        	format,format2,format3,format4,format5,format6,format7,format8,format9,format10,format11,format12,format13,format14,format15,format16,format17,format18
        }; 
        public static synchronized String DateTimeToStr(Date date)
        {
          if (date == null) return null;
          return format.format(date);
        }
        
        public static synchronized String DateTimeToStr(Date date,String formatDesc){
        	if (date == null) return null;
        	for (int i=0;i<formatArray.length;i++){ 
        		if (((SimpleDateFormat)formatArray[i]).toPattern().equals(formatDesc)){
        			return formatArray[i].format(date);
        		}
        	}
        	return new SimpleDateFormat(formatDesc).format(date);
        }
        
        public static synchronized Date StrToDateTime(String paramString)
        {
          if (paramString == null) return null;
          paramString = paramString.trim();
          if ("".equals(paramString)) return null;
          if ("null".equals(paramString)) return null;
          try {
        	  return format.parse(paramString); 
          } 
          catch (ParseException e0) { 
        	  try {
            	  return format2.parse(paramString); 
              } 
              catch (ParseException e1) { 
	        	  try {
	            	  return format3.parse(paramString); 
	              } 
	              catch (ParseException e2) { 
		        	  try {
		            	  return format4.parse(paramString); 
		              } 
		              catch (ParseException e3) { 
			        	  try {
			            	  return format5.parse(paramString); 
			              } 
			              catch (ParseException e4) { 
				        	  try {
				            	  return format6.parse(paramString); 
				              } 
				              catch (ParseException e5) { 
					        	  try {
					            	  return format7.parse(paramString); 
					              } 
					              catch (ParseException e6) { 
						        		try {
						        			return format8.parse(paramString);
						        		} 
						        		catch (ParseException e7) {
						        			try {
						        				return format18.parse(paramString);
						        			} 
						        			catch (ParseException e9) {
									        	  try {
									            	  return format10.parse(paramString); 
									              } 
									              catch (ParseException e10) { 
										        	  try {
										            	  return format11.parse(paramString);
										              } 
										              catch (ParseException e11) { 
											        	  try {
											            	  return format12.parse(paramString);
											              } 
											              catch (ParseException e12) { 
												        	  try {
												            	  return format13.parse(paramString);
												              } 
												              catch (ParseException e13) { 
													        	  try {
													            	  return format14.parse(paramString);
													              } 
													              catch (ParseException e14) { 
														        	  try {
														            	  return format15.parse(paramString);
														              } 
														              catch (ParseException e15) { 
															        	  try {
															            	  return format16.parse(paramString);
															              } 
															              catch (ParseException e16) { 
																        	  try {
																            	  return format17.parse(paramString);
																              } 
																              catch (ParseException e17) { 
																                	  try {
																                     	  return format9.parse(paramString);
																                     } 
																                     catch (ParseException e18) { 
																                         throw new RuntimeException(UserApp.getResStringFmt("ba_typeutil_datetime_format_error","%s 日期时间格式错误：格式应为“%s”、“%s”、“%s”或“%s”，例如 “2008-01-01 12:00:00”，“2008/01/01 12:00”，“2008年01月01日 12时00分00秒”，“12:00:00”",paramString,DATE_FORMAT,DATE_FORMAT18,DATE_FORMAT3,DATE_FORMAT13));
																                     } 
																                 }
															              }
															          }
														          }
													          }
												          }
											          }
										          }
									          }
						        			}
						        		}
					              }
				              }
			              }
		              }
	              }
              }
        }
        
        public static synchronized String DateToStr(Date date)
        {
          if (date == null) return null;
          return format8.format(date);
        }
        
        public static synchronized String TimeToStr(Date date)
        {
          if (date == null) return null;
          return format14.format(date);
        }
        
    }
 
	public static class NumberConverter {
	    public static String IntToStr(int paramInt) {
	      return Integer.toString(paramInt);
	    }
	    
	    public static double ObjectToDouble(Object paramObject) {
	   	  if (paramObject == null) return 0D;
	   	  if ("".equals(paramObject)) return 0D;
	   	  if ("null".equals(paramObject)) return 0D;
	   	  if (paramObject instanceof String) return Double.parseDouble((String)paramObject);
	   	  if (paramObject instanceof Number) return ((Number)paramObject).doubleValue();
	   	  return Double.parseDouble(paramObject.toString());
	   	}
	    
	    public static int StrToInt(String paramString) {
	   	  if (paramString == null) return 0;
	   	  if ("".equals(paramString)) return 0;
	   	  if ("null".equals(paramString)) return 0;
	   	  return Integer.parseInt(paramString);
	   	}
	    
	    public static int ObjectToInt(Object paramObject) {
	   	  if (paramObject == null) return 0;
	   	  if ("".equals(paramObject)) return 0;
	   	  if ("null".equals(paramObject)) return 0;
	   	  if (paramObject instanceof String) return Integer.parseInt((String)paramObject);
	   	  if (paramObject instanceof Number) return ((Number)paramObject).intValue();
	   	  return Integer.parseInt(paramObject.toString());
	   	}
	    
	   	public static long ObjectToLong(Object paramObject) {
	   	  if (paramObject == null) return 0L;
	   	  if ("".equals(paramObject)) return 0L;
	   	  if ("null".equals(paramObject)) return 0L;
	   	  if (paramObject instanceof String) return Long.parseLong((String)paramObject);
	   	  if (paramObject instanceof Number) return ((Number)paramObject).longValue();
	   	  return Long.parseLong(paramObject.toString());
	   	}
	   	
	    public static String LongToStr(long paramLong)
	    {
	      return Long.toString(paramLong);
	    }
	    
	    public static long StrToLong(String paramString)
	    {
	      if (paramString == null) return 0L;
	      return Long.parseLong(paramString);
	    }
	    
	    public static String FloatToStr(double paramDouble)
	    {
	      return Double.toString(paramDouble);
	    }
	    
	    public static double StrToFloat(String paramString)
	    {
	      if (paramString == null) return 0.0D;
	      return Double.parseDouble(paramString);
	    }
	}
	  
    public static String formatDate(Date date,String tmpl){  
		SimpleDateFormat fmt=new SimpleDateFormat(tmpl);
	    return fmt.format(date); 
     }
    
    public static Date parseDate(String str,String tmpl){
    	Date dt = null;
    	try {
			SimpleDateFormat fmt=new SimpleDateFormat(tmpl);
		    return (dt = fmt.parse(str));   
		} catch (Exception e) {
			return dt;
		} 
    }
	 
    public static long getMarginSec(Date dt1,Date dt2){
    	if (dt1 == null || dt2 == null) return 0;
    	return (dt2.getTime()-dt1.getTime())/1000;
    }
    
	
	public static float getNumByPlaces(float num,int places){
		BigDecimal bigNum = new BigDecimal(Float.toString(num));
		bigNum = bigNum.setScale(places,BigDecimal.ROUND_HALF_UP);
		return bigNum.floatValue();
	}
	
	public static double roundNum(double value,int places,int mode){
		BigDecimal bigNum = BigDecimal.valueOf(value);
		bigNum = bigNum.setScale(places,mode);
		return bigNum.doubleValue();
	}
	
	public static String getCurDateTimeStr(){
		return DateTimeConverter.DateTimeToStr(new Date());
	}
	public static String getCurDateStr(){
		return DateTimeConverter.DateToStr(new Date());
	}
	public static String getCurTimeStr(){
		return DateTimeConverter.TimeToStr(new Date());
	}
    
	public static List<Map<String,Object>> convertWmListToList_SO(List<List<Object>> wmList) {
		if (wmList == null) return null;
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		if (wmList.size()==0) return result;
    	List<String> fieldList = CastToList_S(wmList.get(0));
    	for (int i=1; i<wmList.size(); i++) {
    		List<Object> rowList = wmList.get(i);
    		Map<String,Object> r = new ArrayMap<String, Object>();
    		for (int k=0; k<rowList.size(); k++) {
    			r.put(fieldList.get(k), rowList.get(k));
    		}
    		result.add(r);
    	}
    	return result;
	}
	
    @SuppressWarnings("unchecked")
	public static List<Map<String,Object>> convertMapWmListToList_SO(Map<String,Object> threadData,String WMListName,String DataBandName,String HeadListName) {
		List<Map<String,Object>> WMListData;
		if (threadData == null) throw new CtRuntimeException(UserApp.getResString("ba_typeutil_data_list_map_not_found","数据列表Map为空"));
		Map<String,Object> wmmapdata;
		if (WMListName == null || WMListName.length()==0) wmmapdata = threadData;
		else wmmapdata = CastToMap_SO(threadData.get(WMListName));
		if (wmmapdata == null || !wmmapdata.containsKey(DataBandName))
		{
			return new ArrayList<Map<String,Object>>();
		}
		List wmlist = (List)wmmapdata.get(DataBandName);
		if (wmlist.size()==0) {
			WMListData = new ArrayList<Map<String,Object>>();
		}
		else if (wmlist.get(0) instanceof Map){
			WMListData = (List<Map<String,Object>>)wmmapdata.get(DataBandName);
		}
		else if (wmlist.get(0) instanceof List){
	    	List<List<Object>> wmdatalist = (List<List<Object>>)wmmapdata.get(DataBandName);
				//有表头列表时插入到数据前作为列名行
				if (HeadListName != null && HeadListName.length()>0
						&& wmmapdata.containsKey(HeadListName))
				{
					List<Object> headList = (List<Object>)wmmapdata.get(HeadListName);
					wmdatalist = new ArrayList<List<Object>>(wmdatalist);
					wmdatalist.add(0, headList);
				}
				WMListData = convertWmListToList_SO(wmdatalist);
		}
		else throw new CtRuntimeException(UserApp.getResString("ba_typeutil_wmlist_format_error","wm数据列表格式不正确"));
		return WMListData;
	}
	
	public static String mapToJsonStr(Map<String,Object> map) {
		JSONObject json = new JSONObject();
		try {
			mapToJsonStrEx(json, map);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
	
	public static String listToJsonStr(List<?> list) {
		JSONArray json = new JSONArray();
		try {
			listToJsonStrEx(json, list);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
	
	public static void mapToJsonStrEx(JSONObject json,Map<String,Object> map)throws JSONException{	
        Set<String> keys = map.keySet(); // 得到全部的key
        for(String key : keys){       //遍历key
        	Object val = map.get(key);
        	if (val instanceof List) {
        		JSONArray array = new JSONArray();
        		listToJsonStrEx(array, (List)val);
        		json.put(key, array);
        	}
        	else if (val instanceof Map){
        		JSONObject subObj = new JSONObject();
        		mapToJsonStrEx(subObj, (Map)val);
        		json.put(key, subObj);
        	}
        	else {
        		json.put(key, val);
        	}
        }
	}
	
	public static void listToJsonStrEx(JSONArray json,List lst)throws JSONException{	
        for(int i=0;i<lst.size();i++){
        	Object val = lst.get(i);
        	if (val instanceof Map){
        		JSONObject subObj = new JSONObject();
        		mapToJsonStrEx(subObj, (Map)val);
        		json.put(subObj);
        	}
        	else if (val instanceof List){
        		JSONArray subObj = new JSONArray();
        		listToJsonStrEx(subObj, (List)val);
        		json.put(subObj);
        	}
        	else{
        		json.put(val);
        	}
        }
	}
	
	public static Map<String, Object> jsonStrToMap(String jsonStr) {
		JSONObject json = StrToJsonObj(jsonStr);
		return jsonObjToMap(json);
	}
	
	public static Map<String,Object> jsonObjToMap(JSONObject json){
		if (json == null) return null;
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			parseJsonMap(json, map);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return map;
	}
	
	/**
	 * 从json HASH 对象中递归解析出每一个key-value 对，保存到map对象中
	 * @param json jsonHash对象
	 * @param outMap 解析结果存储的map
	 * @throws JSONException
	 */
	public static void parseJsonMap(JSONObject json, Map<String, Object> outMap) throws JSONException {
		//解析每个key-value对
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value;
			if (json.isNull(key)) {
				value = null;
			}
			else{
				value = json.get(key);
				if ( value==JSONObject.NULL ){
					value = null;
				}
			}
			if (value instanceof JSONObject) {
				Map<String, Object> valueMap = new HashMap<String, Object>();
				parseJsonMap((JSONObject) value, valueMap);
				outMap.put(key, valueMap);
			} else if (value instanceof JSONArray) {
				JSONArray listObj = (JSONArray)value;
				if (key.startsWith("DataBand_") && key.endsWith("_WmList") && listObj.length()>0) {
					List<String> head = new ArrayList<String>();
					JSONArray headObj = listObj.getJSONArray(0);
					for (int k=0; k<headObj.length(); k++) {
						head.add(headObj.getString(k));
					}
					List<Object> curList = new ArrayList<Object>();
					for (int i=1; i<listObj.length(); i++) {
						Map<String, Object> curRowMap = new ArrayMap<String, Object>();
						JSONArray curRowObj = listObj.getJSONArray(i);
						for (int j=0; j<curRowObj.length(); j++) {
							Object cv = curRowObj.get( j );
							if ( cv==JSONObject.NULL || curRowObj.isNull(j)) cv=null;
							curRowMap.put(head.get(j), cv);
						}
						curList.add(curRowMap);
					}
					outMap.remove(key);
					key = key.substring(0, key.length()-7);
					outMap.put(key, curList);
				}
				else {
					List<Object> valueList = new ArrayList<Object>();
					parseJsonArray(listObj, valueList);
					outMap.put(key, valueList);
				}
			} else {
				outMap.put(key, ObjectToString(value));
			}
		}
	}
	
	public static void parseJsonArray(JSONArray jsonArr, List<Object> list)
			throws JSONException {
		for (int i = 0; i < jsonArr.length(); i++) {
			Object val = jsonArr.get(i);
			if (val instanceof JSONObject) {
				Map<String, Object> map = new ArrayMap<String, Object>();
				parseJsonMap((JSONObject) val, map);
				list.add(map);
			} else if (val instanceof JSONArray) {
				List<Object> childList = new ArrayList<Object>();
				parseJsonArray((JSONArray) val, childList);
				list.add(childList);
			} else {
				if (val==null || val==JSONObject.NULL || jsonArr.isNull(i)) list.add(null);
				else {
				  list.add(val.toString());
				}
			}
		}
	}
	
	public static JSONObject StrToJsonObj(String jsonStr)
	{
		return UserApp.curApp().convertStrToJsonObj(jsonStr);
	}
	
	/**
	 * 把xml字符串装载到map对象，注意性能
	 * 返回时向上去掉一层，即缺少root层，多个同名元素划归到List中进行操作
	 * @param xml 待解析的xml字符串
	 * @return 解析结果map
	 */
	public static Map<String, Object> xmlToMap_NoRoot(String xml){
		Map<String,Object> map = xmlToMap(xml);
		if (map.size()==1 && map.values().iterator().next() instanceof Map) {
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()){
				map = CastToMap_SO(map.get(iter.next()));
				break;
			}
		}
		return map;
	}
	
	public static Document getXmlDoc(String xml) {
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			dbf.setNamespaceAware(false); 
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				//解析器不支持这些特性时按其默认设置解析
			}
			DocumentBuilder db = dbf.newDocumentBuilder();  
			Document document;
			if (xml==null) document = db.newDocument(); 
			else document = db.parse(new InputSource( new StringReader( xml ) ));  
			return document;
		} catch (CtRuntimeException ex){
			throw ex;
		} catch (Exception e) {
			throw new CtRuntimeException(e.getMessage());
		}		
	}
	public static String getXmlText(Document doc,boolean indent,String encoding){
		try {
			TransformerFactory tf = TransformerFactory  
			        .newInstance();  
			   Transformer t = tf.newTransformer();
			   t.setOutputProperty(OutputKeys.ENCODING, encoding);
			   if (indent) {
				   t.setOutputProperty(OutputKeys.INDENT, "yes");
				   t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			   }
			   ByteArrayOutputStream out = new ByteArrayOutputStream();
				t.transform(new DOMSource(doc), new StreamResult(out));
				return out.toString(encoding);
		} catch (CtRuntimeException ex){
			throw ex;
		} catch (Exception e) { 
			e.printStackTrace();
			throw new CtRuntimeException(e.getMessage());
		}
	}
	
	public static Object getXmlObjByXPath(String expression, Object node,String returnType){
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			QName returnCode = XPathConstants.NODE;
			if (returnType != null) {
				if ("NODESET".equals(returnType)) returnCode = XPathConstants.NODESET; 
				else if ("TEXT".equals(returnType) || "STRING".equals(returnType)) returnCode = XPathConstants.STRING; 
			}
			return xPath.evaluate(expression, node, returnCode);
		} catch (CtRuntimeException ex){
			throw ex;
		} catch (Exception e) {
			throw new CtRuntimeException(e.getMessage());
		} 
	}

	/**
	 * 把xml字符串解析成map对象
	 * @param xml 待解析的xml字符串
	 * @return 解析结果map
	 */
	public static Map<String,Object> xmlToMap(String xml){
		try{
			Document doc = getXmlDoc(xml);
			if ( doc == null ) return null;
			Element rootEle = doc.getDocumentElement();
			Map<String,Object> map = new HashMap<String, Object>();
			addElementToMap(map,rootEle,null);
			if (map.size()>0) return map;
			String rootname = rootEle.getTagName();
			NodeList childrens = rootEle.getChildNodes();
			if (childrens==null || childrens.getLength()== 0)
				map.put(rootname,rootEle.getNodeValue());
			else if ((childrens.getLength()== 1) && (childrens.item(0).getNodeName().equals("#text") || childrens.item(0).getNodeName().equals("#cdata-section"))){
				String cnvalue = childrens.item(0).getNodeValue();
				if (cnvalue != null && cnvalue.trim().length()>0) {
					map.put(rootname,cnvalue);
				}
			} 
			return map;
		} catch (CtRuntimeException ex){
			throw ex;
		} catch (Exception e) {
			throw new CtRuntimeException(e.getMessage());
		} 
	}
	
	/**
	 * 把dom节点值加入到map对象中
	 */
	@SuppressWarnings("unchecked")
	private static void addElementToMap(Map<String, Object> map,
			Node element,Map<String, Object> rootMap) {
		NodeList childrens = element.getChildNodes();
		NamedNodeMap attributes = element.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				map.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		if (childrens.getLength()==0)
			return;
		for (int i = 0; i < childrens.getLength(); i++) {
			Node node = childrens.item(i);
			if (!(node instanceof Element)){
				String cnvalue = node.getNodeValue();
				if (cnvalue != null && cnvalue.trim().length()>0) {
					map.put(node.getNodeName(),cnvalue);
				}
			}
			else{
				Element sub_element = (Element)node;
				String tagName = sub_element.getTagName();
				if (map.containsKey(tagName)){
					List<Map<String,Object>> list;
					Object o = map.get(tagName); 
					if (!(o instanceof List)){
						list = new ArrayList<Map<String,Object>>();
						if (o instanceof Map) {
							list.add((Map<String,Object>)o);
						}
						else {
							Map<String,Object> sm = new HashMap<String,Object>(); 
							sm.put("#text", o);
							list.add(sm);
						}
						map.put(tagName, list);
					}
					else list = (List<Map<String,Object>>)o;
					Map<String,Object> subMap = new HashMap<String,Object>();
					addElementToMap(subMap, sub_element, rootMap);
					list.add(subMap);
				}
				else{
					NodeList subNodes = sub_element.getChildNodes();
					//没有子节点和属性时特殊处理
					NamedNodeMap attributesMap = sub_element.getAttributes();
					int nodesLen = 0; 
					if (attributesMap != null) {
						nodesLen = attributesMap.getLength();
					}
					nodesLen += subNodes.getLength(); 
					if (nodesLen==0){
						map.put(tagName,sub_element.getNodeValue());
					}
					//只有一个text子元素时直接按元素值返回，否则按map对象进行返回
					else if ((attributesMap == null || attributesMap.getLength()==0) 
							&& subNodes.getLength()==1  
							&& (subNodes.item(0).getNodeName().equals("#text") ||
									subNodes.item(0).getNodeName().equals("#cdata-section"))
								) {
						String cnvalue = subNodes.item(0).getNodeValue();
						if (cnvalue != null && cnvalue.trim().length()>0) {
							map.put(tagName,cnvalue);
						}
				    }
					else { 
						Map<String,Object> subMap = new HashMap<String,Object>();
						addElementToMap(subMap, sub_element, rootMap);
						map.put(tagName, subMap);
					}
				}
			}
		}
	}
	
	/**
	 * 把map对象转换为xml字符串
	 * @param map map对象
	 * @param rootName 打包成xml后的根元素名称
	 * @return 转换后的xml字符串
	 */
	public static String mapToXml(Map<String,Object> map,String rootName) { 
		try { 
			Document document = getXmlDoc(null);
			if (rootName == null || rootName.length()==0) rootName = "root";
			Element root = document.createElement(rootName);
	        document.appendChild(root);
			mapToXmlStrEx(document,root, map);
	        TransformerFactory tf = TransformerFactory.newInstance();  
	        Transformer t = tf.newTransformer();  
	        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        t.setOutputProperty(OutputKeys.INDENT, "yes");
	        StringWriter sw = new StringWriter();   
	        StreamResult streamResult = new StreamResult(sw);  
	        DOMSource source = new DOMSource(document);  
	        t.transform(source,streamResult); 
	        return sw.toString();
		} catch (CtRuntimeException ex){
			throw ex;
		} catch (Exception e) {
			throw new CtRuntimeException(e.getMessage());
		}
	}
	
	public static void setXmlElementTextValue(Node element,String value){
		if (value == null) value = "";
		NodeList nodes = element.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				node.setNodeValue(value);
				return;
			}
		}
		//不存在的加入新节点
		Node textNode = element.getOwnerDocument().createTextNode(value);
		element.appendChild(textNode);
	}
	
	public static String getXmlElementTextValue(Node element,String defValue){
		NodeList nodes = element.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
		}
		return defValue;
	}
	
	/**
	 * 把map对象递归转换到xml元素内部
	 * @param document dom document
	 * @param element 指定dom的元素作为放入map对象的根元素
	 * @param map 待转换到element元素中的map对象
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static void mapToXmlStrEx(Document document,Element element,Map<String,Object> map) throws Exception{
		Set<String> keys = map.keySet();
		for(String key : keys){  
        	Object val = map.get(key);
			if (val instanceof List) listToXmlStrEx(document, element, key, (List) val);
			else if (val instanceof Map){
				Element subEl = document.createElement(key);
		    	element.appendChild(subEl);
		    	mapToXmlStrEx(document,subEl, (Map<String, Object>) val);
			}
			else{
				Element subEl = document.createElement(key);
			    subEl.setTextContent(ObjToStr(val));
			    element.appendChild(subEl);
			}
		}  
	}
	
	@SuppressWarnings("unchecked")
	private static void listToXmlStrEx(Document document,Element element,String name,List lst) throws Exception{	
		for(int i=0;i<lst.size();i++){
        	Object val = lst.get(i);
			if (val instanceof Map){
				Element subEl = document.createElement(name);
		    	element.appendChild(subEl);
		    	mapToXmlStrEx(document,subEl, (Map<String, Object>) val);
			}
			else if (val instanceof List) {
				Element subEl = document.createElement(name);
		    	element.appendChild(subEl);
		    	listToXmlStrEx(document,subEl, name, (List) val);
			}
			else{
				Element subEl = document.createElement(name);
			    subEl.setTextContent(ObjToStr(val));
			    element.appendChild(subEl);
			}
		}  
	}
	
	
  @SuppressWarnings("unchecked")
public static Map<String, Object> CastToMap_SO(Object Obj) {
    return (Map<String, Object>)Obj;
  }
  
  public static Map<String, Integer> CastToMap_SI(Object Obj) {
	    return (Map<String, Integer>)Obj;
  }
  
  public static Map<String, String> CastToMap_SS(Object Obj) {
	    return (Map<String, String>)Obj;
  }
  
  @SuppressWarnings("unchecked")
  public static List<Map<String,Object>> CastToList_SO(Object Obj) {
	    return (List<Map<String,Object>>)Obj;
  }
  
  @SuppressWarnings("unchecked")
  public static List<Map<String,String>> CastToList_SS(Object Obj) {
	    return (List<Map<String,String>>)Obj;
  }
  
  @SuppressWarnings("unchecked")
  public static List<Map<?,?>> CastToList_M(Object Obj) {
	    return (List<Map<?,?>>)Obj;
  }
  
  @SuppressWarnings("unchecked")
	public static List<String> CastToList_S(Object Obj) {
	    return (List<String>)Obj;
  }
  
  public static List<Object> copyList(List<Object> list){
	  if (list == null) return null;
	  ArrayList<Object> result = new ArrayList<Object>();
	  result.addAll(list);
	  return result;
  }
  
  public static List<Map<String,Object>> copyList_SO(List<Map<String,Object>> list){
	  if (list == null) return null;
	  ArrayList<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
	  result.addAll(list);
	  return result;
  }
  
  public static Map<String,Object> copyMap(Map<String,Object> map){
	  if (map == null) return null;
	  Map<String,Object> result;
	  if (map instanceof ArrayMap) {
		  result = new ArrayMap<String,Object>();
	  }
	  else{
		  result = new HashMap<String,Object>();
	  }
	  result.putAll(map);
	  return result;
  }
  
  public static String extractCompStr(String str,String startStr,String endStr,boolean ignoreCase){
	  if (str == null || startStr == null || endStr == null)  return null;
	  String sourceStr = str;
	  int p;
	  if (ignoreCase) p = sourceStr.toUpperCase(Locale.ENGLISH).indexOf(startStr.toUpperCase(Locale.ENGLISH));
	  else p = sourceStr.indexOf(startStr);
	  if ( p<0 ) return null;
	  sourceStr = sourceStr.substring(p + startStr.length());
	  if (ignoreCase) p = sourceStr.toUpperCase(Locale.ENGLISH).indexOf(endStr.toUpperCase(Locale.ENGLISH));
	  else p = sourceStr.indexOf(endStr);
	  if ( p<0 ) return null;
	  return sourceStr.substring(0, p);
  }
  
  public static String genCtGuid() {
	  return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
  }
  
  /**
   * 判断指定路径的文件是否存在，该函数会捕捉异常，因此不会抛出异常
   * @param fileName 带路径的文件名称
   * @return 文件是否存在
   */
  public static boolean isFileExists(String fileName) {
	  if (fileName == null || fileName.length()==0) return false;
	  try {
		return (new File(fileName)).exists();
	} catch (Throwable e) {
		e.printStackTrace();
		return false;
	}
  }
  
  /**
   * 从带路径的文件名称中提取文件名部分
   * @param fileName 带路径的文件名称
   * @return 不带路径分割符的文件名部分
   */
  public static String extractFileName(String fileName){
	  if (fileName==null) return null;
	  int p = fileName.lastIndexOf('/');
	  if (p<0) p = fileName.lastIndexOf('\\');
	  if (p<0) p = fileName.lastIndexOf(':');
	  if (p<0) return fileName;
	  return fileName.substring(p + 1);
  }
  
  /**
   * 从文件名称中提取文件的扩展名称（后缀）
   * @param fileName
   * @return 文件扩展名称（包括分割符点号）
   */
  public static String extractFileExt(String fileName){
	  if (fileName==null) return null;
	  int p = fileName.lastIndexOf('/');
	  if ( p<0 ) p = fileName.lastIndexOf('\\');
	  int p2 = fileName.lastIndexOf('.');
	  if ( p2>=0 && p2>=p ) 
	  {
		  return fileName.substring(p2);
	  }
	  return "";
  }
  
  /**
   * 修改文件名的扩展名部分
   * @param fileName 原来的文件名称
   * @param ext 新的文件扩展名
   * @return 新的文件名称
   */
  public static String changeFileExt(String fileName,String ext){
	  if (fileName==null) return null;
	  int p = fileName.lastIndexOf('/');
	  if ( p<0 ) p = fileName.lastIndexOf('\\');
	  int p2 = fileName.lastIndexOf('.');
	  if ( p2>=0 && p2>=p ) 
	  {
		  fileName = fileName.substring(0,p2); 
	  }
	  return fileName + ext;
  }
  
  /**
   * 提取文件全路径中的路径部分
   * @param fileName 带路径的文件名称
   * @return 文件目录部分
   */
  public static String extractFilePath(String fileName){
	  if (fileName==null) return null;
	  int p = fileName.lastIndexOf('/');
	  if ( p<0 ) p = fileName.lastIndexOf('\\');
	  if (p<0) return "";
	  return fileName.substring(0,p);
  }
  
  /**
   * 获取一个带路径的文件名称基本部分，检查是否已经存在，如果已经存在则会在文件名称的扩展名部分之前加一个数据后准，以保证返回文件一定不存在
   * @param fileName 带路径的文件名称
   * @return 不存在的带路径文件名
   */
  public static String getUnusedFileName(String fileName){
	  if ( !isFileExists(fileName) ) return fileName;
	  String fileExt = extractFileExt(fileName);
	  String fileBodyName = changeFileExt(fileName,"");
	  int idx = 2;
	  String chkFileName;
	  while(isFileExists(chkFileName = fileBodyName + "(" + Integer.toString(idx) + ")" + fileExt)) {
		  idx++;
	  }
	  return chkFileName;
  }
  
  /**
   * 向文件名添加指定文件路径
   */
  public static String addPathToFileName(String path, String fileName) {
	  if (path.lastIndexOf('/')==path.length()-1||path.lastIndexOf('\\')==path.length()-1) return path + fileName;
	  if (path.indexOf('/')>=0) return path + "/" + fileName;
	  return path + File.separator + fileName;
  }
  
  /**
   * 删除文件，如果是目录，则递归删除所有文件及子目录,不提示错误信息 
   * @param fileName 文件路径及名称
   * @return 如果删除成功，返回true，否则返回false
   */
  public static boolean deleteFileByName(String fileName){
	  File file = new File(fileName);
	  return deleteFile(file);
  }
  
  /**
   * 删除文件，如果是目录，则递归删除所有文件及子目录,不提示错误信息 
   * @param fileHdl 要删除的文件对象
   * @return 如果删除成功，返回true，否则返回false
   */
  public static boolean deleteFile(File fileHdl){
	  if (fileHdl == null) return false; 
	  if (fileHdl.isFile())
		  return fileHdl.delete();
	  else if (fileHdl.isDirectory()){
		  boolean result = true;
		  File[] subFiles = fileHdl.listFiles();
		  if (subFiles == null) return false;
		  for (File subFile : subFiles) {
			  if (!deleteFile(subFile)) result = false;
		  }
		  if (!fileHdl.delete()) result = false;
		  return result;
	  }
	  else return fileHdl.delete();
  }
  
  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
   */
  public static int dip2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}

  /**
   * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
   */
  public static int px2dip(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
  
  private static String getMapKeyDecodeName(String node){
		if (node.contains("%2E")) node = node.replaceAll("\\%2E", ".");//解码map中包含字符点号的情况
		if (node.contains("%25")) node = node.replaceAll("\\%25", "%");//解码map中包含字符%的情况
		return node;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> GetMapPathPropInfo(Map<String, Object> map,String path){
	
  		/*获取指定路径的属性信息用于显示或后续处理
  		 *返回结果 
  		 * 1、最后一层为map: RESULT_MAP为父层map，RESULT_KEY为子属性，值可能为map或list值
  		 * 2、最后一层为list: RESULT_LIST为父层list，RESULT_KEY为子属性
  		 * */
		if (map==null || path==null || "".equals(path)) return null;
		List<Object> lst = null;
		String sNode = path;
		while(sNode.indexOf('.')>0){
			if (map!=null && map.get(sNode)!=null) break;
			int p = sNode.indexOf('.');
			String curNode = sNode.substring(0, p);
			sNode = sNode.substring(p+1);
			//将%2E、%25解码为 . 和 %
			curNode = getMapKeyDecodeName(curNode);
			if (map!=null) {
				Object value = map.get(curNode);
				if (value instanceof Map<?,?>){
					map = CastToMap_SO(value);
					lst = null;
				}
				else if (value instanceof List<?>) {
					lst = (List<Object>)value;
					map = null;
				}
				else return null;
			}
			else if (lst!=null){
				Object value = null;
				if (curNode.indexOf("ITEMS[")==0 && curNode.lastIndexOf(']')==curNode.length()-1) {
					int idx = TypeUtil.ObjectToInt(curNode.substring(6, curNode.length()-1));
					if (idx > 0 && idx <= lst.size()) {
						value = lst.get(idx-1);
					}
				}
				if (value instanceof Map<?,?>){
					map = CastToMap_SO(value);
					lst = null;
				}
				else if (value instanceof List<?>) {
					lst = (List<Object>)value;
					map = null;
				}
				else return null;
			}
			else	return null;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		sNode = getMapKeyDecodeName(sNode);
		if (lst!=null){ 
			result.put("RESULT_LIST", lst);
			result.put("RESULT_KEY", sNode);
		}
  		else{
  			if (map == null) return null;
			result.put("RESULT_MAP", map);
			result.put("RESULT_KEY", sNode);
		}
		return result;
	}
  
	/**
	 * 根据映射内的分层名称路径，获取相关数值
	 * @param map 待取值的映射
	 * @param path 按分层名称.分割的路径
	 * @return 对应路径的值，未找到为null，如果最后为返回一个Object的json数组，也可以通过node.ITEMS[index]方法获取指定项目的数值
	 */
  	@SuppressWarnings({ "unchecked", "unused" })
	public static Object GetMapPathVal(Map<String, Object> map,String path){
		Map<String, Object> mapPathInfo = GetMapPathPropInfo(map, path);
		Object result = null;
		if (mapPathInfo != null) {
			String rkey = (String)mapPathInfo.get("RESULT_KEY");
			List<Object> list = (List<Object>)mapPathInfo.get("RESULT_LIST");
			Map<String, Object> rmap = CastToMap_SO(mapPathInfo.get("RESULT_MAP"));
			if (list != null){
				if ("COUNT".equalsIgnoreCase(rkey))
					result = list.size();
				else if (rkey.startsWith("ITEMS[") && rkey.endsWith("]")){
					if (rkey.indexOf("ITEMS[")==0 && rkey.lastIndexOf(']')==rkey.length()-1) {
						int idx = TypeUtil.ObjectToInt(rkey.substring(6, rkey.length()-1));
						if (idx > 0 && idx <= list.size()) {
							result = list.get(idx-1);
						}
					}
				}
			}
			else if (rmap != null)
				result = rmap.get(rkey);
		}
		return result;
	}
  
	/**
	 * 根据映射内的分层名称路径，置入相关数值
	 * @param map 待取值的映射
	 * @param path 按分层名称.分割的路径
	 * @param val 要置入的数值，路径最后为COUNT时按该数值调整list的大小，为ITEMS[序号]时更新指定序号的元素
	 */
  	@SuppressWarnings({ "unchecked", "unused" })
	public static boolean SetMapPathVal(Map<String, Object> map,String path, Object val){
		Map<String, Object> mapPathInfo = GetMapPathPropInfo(map, path);
		if (mapPathInfo != null) {
			String rkey = (String)mapPathInfo.get("RESULT_KEY");
			List<Object> list = (List<Object>)mapPathInfo.get("RESULT_LIST");
			Map<String, Object> rmap = CastToMap_SO(mapPathInfo.get("RESULT_MAP"));
			if (list != null){
				if ("COUNT".equalsIgnoreCase(rkey)){
					int idx = TypeUtil.ObjectToIntDef(val, -1);
					if (idx >= 0) {
						while (list.size() < idx) list.add(new HashMap<String, Object>());
						while (list.size() > idx) list.remove(list.size()-1);
						return true;
					}
				}
				else if (rkey.startsWith("ITEMS[") && rkey.endsWith("]")){
					if (rkey.indexOf("ITEMS[")==0 && rkey.lastIndexOf(']')==rkey.length()-1) {
						int idx = TypeUtil.ObjectToInt(rkey.substring(6, rkey.length()-1));
						if (idx > 0 && idx <= list.size()) {
							if (idx == 0) list.add(0, val);
							else if (idx>=0 && idx <= list.size()) list.set(idx-1, val);
							else list.add(val);
							return true;
						}
					}
				}
			}
			else if (rmap != null) {
				rmap.put(rkey, val);
				return true;
			}
		}
		return false;
	}
	
	public static Map<String,Object> initStrParamMap(String param)
	{
		return initStrParamMapEx(param,"\n");
	}
	
	public static Map<String,Object> initStrParamMapEx(String param,String segChar)
	{
		Map<String,Object> pmap = new HashMap<String,Object>();
		if ((param == null) || (("").equals(param))) return pmap;
		if (segChar == null) segChar = "\n";
		String tmp_param = param + segChar;
		while (tmp_param.indexOf(segChar)>=0){
			int p1 = tmp_param.indexOf(segChar);
			String tmp = tmp_param.substring(0,p1);
			tmp = tmp.trim();
			tmp_param = tmp_param.substring(p1 + segChar.length());
			if ((tmp != null) && (tmp.length()!=0)) {
				int eqPos = tmp.indexOf('=');
				if (eqPos != -1)
				{
					String tmpkey = tmp.substring(0,eqPos);
					tmpkey = tmpkey.trim();
					String tmpvalue = tmp.substring(eqPos +1);
					pmap.put(tmpkey, tmpvalue);
				}
			}
		}
		return pmap;
	}
	
	public static String getParamMapStr(Map<String,Object> paramMap)
	{
		if (paramMap == null) return null;
		String result = null;
		Iterator<String> iter = paramMap.keySet().iterator();
		while (iter.hasNext()) {
			if (result != null) result += "\n";//换行线进行分隔
			else result = "";
			String key = iter.next();
			String value = ObjToStrNotNull(paramMap.get(key));
			value = value.replace("\r\n", "#10");
			value = value.replace("\n", "#10");
			result += key + "=" + value;
		}
		return result;
	}
	
	public static String getStrParValue(String param,String paramName)
	{
		Map<String,Object> pmap = initStrParamMap(param);
		return ObjectToString(pmap.get(paramName));
	}
	
	public static String setStrParValue(String param,String paramName,String newValue)
	{
		Map<String,Object> pmap = initStrParamMap(param);
		pmap.put(paramName, newValue);
		return getParamMapStr(pmap);
	}
	
	public static String unescapeJavaString(String str) {
		if (str == null) return null;
        try {
            StringWriter writer = new StringWriter(str.length());
            unescapeJava(writer, str);
            return writer.toString();
        } catch (IOException ioe) {
            throw new CtRuntimeException(ioe);
        }		
	}
    public static void unescapeJava(Writer out, String str) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        int sz = str.length();
        boolean hadSlash = false;
        boolean inUnicode = false;
        StringBuilder unicode = new StringBuilder(4);
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                // if in unicode, then we're reading unicode
                // values in somehow
                unicode.append(ch);
                if (unicode.length() == 4) {
                    // unhex, write and move beyond it
                    try {
                        int value = Integer.parseInt(unicode.toString(), 16);
                        out.write((char) value);
                        unicode.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch (NumberFormatException nfe) {
                        throw new CtRuntimeException("Unable to parse unicode value: " + unicode, nfe);
                    }
                }
                continue;
            }
            if (hadSlash) {
                hadSlash = false;
                switch (ch) {
                    case '\\':
                        out.write('\\');
                        break;
                    case '\'':
                        out.write('\'');
                        break;
                    case '\"':
                        out.write('"');
                        break;
                    case 'r':
                        out.write('\r');
                        break;
                    case 'f':
                        out.write('\f');
                        break;
                    case 't':
                        out.write('\t');
                        break;
                    case 'n':
                        out.write('\n');
                        break;
                    case 'b':
                        out.write('\b');
                        break;
                    case 'u':
                    {
                        // start of a unicode escape
                        inUnicode = true;
                        break;
                    }
                    default :
                        out.write(ch);
                        break;
                }
                continue;
            } else if (ch == '\\') {
                hadSlash = true;
                continue;
            }
            out.write(ch);
        }
        if (hadSlash) {
            out.write('\\');
        }
    }
	
    public static String escapeJavaString(String str) {
		if (str == null) return null;
        try {
            StringWriter writer = new StringWriter(str.length() * 2);
            escapeJavaStyleString(writer, str, true, true);
            return writer.toString();
        } catch (IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            throw new CtRuntimeException(ioe);
        }    	
    }
    public static void escapeJavaStyleString(Writer out, String str, boolean escapeSingleQuotes, boolean escapeForwardSlash) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        int sz;
        sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff) {
                out.write("\\u" + hex(ch));
            } else if (ch > 0xff) {
                out.write("\\u0" + hex(ch));
            } else if (ch > 0x7f) {
                out.write("\\u00" + hex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b' :
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\n' :
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\t' :
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\f' :
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\r' :
                        out.write('\\');
                        out.write('r');
                        break;
                    default :
                        if (ch > 0xf) {
                            out.write("\\u00" + hex(ch));
                        } else {
                            out.write("\\u000" + hex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'' :
                        if (escapeSingleQuotes) {
                            out.write('\\');
                        }
                        out.write('\'');
                        break;
                    case '"' :
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\\' :
                        out.write('\\');
                        out.write('\\');
                        break;
                    case '/' :
                        if (escapeForwardSlash) {
                            out.write('\\');
                        }
                        out.write('/');
                        break;
                    default :
                        out.write(ch);
                        break;
                }
            }
        }
    }
    private static String hex(char ch) {
		return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }
	
}
