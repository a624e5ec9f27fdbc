/*
 * Sends and fetches JSON data for a group and series over HTTP, against a base URL taken from the
 * graphlib.url system property. sendInfo and get each throttle themselves with a static timestamp
 * and silently drop calls made too soon after the last accepted one. get returns null when
 * throttled or on an I/O error. getAll and getNew wrap get and return just the data strings, and
 * getNew remembers the last timestamp seen for each group and series.
 */
package pt.velrinia.graphlib;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Scanner;

public final class ServerComm {
	
	private ServerComm() {}
	
	/**
	 * Used when the graphlib.url property is unset; group and series are appended as path
	 * segments.
	 */
	private final static String URL = System.getProperty("graphlib.url", "https://graphs.example/api/projetos/");
	
	private static long readtime = 0L;
	private static long writetime = 0L;
	
	/**
	 * Milliseconds between accepted get calls: with one accepted at t=1000, a call at t=1500 gives
	 * 500 < 1000 and returns null.
	 */
	private static final int MINREADINTERVAL	= 1000;
	private static final int MINWRITEINTERVAL = 500;
	
	private final static Gson gson	= new Gson();
	
	public static void sendInfo(String group, String series, String info) {
		// A call within 500 ms of the last accepted one sends nothing and tells the caller
		// nothing. The timestamp is set before the request, so a failed request still starts the
		// wait.
		if(System.currentTimeMillis() - writetime < MINWRITEINTERVAL) return;
		writetime = System.currentTimeMillis();
		
		HttpURLConnection connection	= null;
		
		try {
			
			//Create connection
			URL url = new URL(URL + group + "/" + series);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			
			//Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			// Gson serializes the String as a JSON string literal, so the body is quoted, escaped
			// text rather than raw info.
			wr.write(gson.toJson(info).getBytes());
			wr.close();
			
			//Get response
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer(); 
			// The response body is read fully but never returned.
			while((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\n');
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(connection != null) connection.disconnect();
		}
	}

	public static class ServerInfo {
		private long time;
		private String data;
		
		public ServerInfo(long time, String data) {
			this.time = time;
			this.data = data;
		}
		
		public long getTime() { return time; }
		public String getData() { return data; }
	}
	
	public static ServerInfo[] get(String group, String series, Long lastTime){
		if(System.currentTimeMillis() - readtime < MINREADINTERVAL) return null;
		readtime = System.currentTimeMillis();
		
		HttpURLConnection connection	= null;
		
		try {
			
			//Create connection
			String strUrl	= URL + group + "/" + series;
			// For group "a", series "b" and lastTime 42 the URL ends in "a/b/42".
			if(lastTime != null) strUrl += "/" + lastTime.toString();
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			
			//Get JSON
			InputStream is = connection.getInputStream();
			Scanner sc = new Scanner(is);
			// Only the first line is parsed, so the whole JSON array must arrive on one line.
			String json	= sc.nextLine();
			
			//Close connection and scanner
			is.close();
			sc.close();
			
			//Parse JSON
			return gson.fromJson(json, ServerInfo[].class);
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(connection != null) connection.disconnect();
		}
	}
	
	public static String[] getAll(String group, String series){
		ServerInfo[] info = get(group, series, null);
		// Null here means either the call was throttled or the request failed.
		if(info == null) return null;
		String[] result = new String[info.length];
		for(int i=0; i < result.length; i++) {
			result[i] = info[i].getData();
		}
		return result;
	}
	
	/**
	 * Keyed by group and series, so equal series names in different groups keep their own timestamp.
	 */
	private static final Hashtable<String, Long> times = new Hashtable<String, Long>();
	public static String[] getNew(String group, String series) {
		Long lastTime = null;
		if(times.containsKey(group + "/" + series)) lastTime = times.get(group + "/" + series);
		ServerInfo[] info = get(group, series, lastTime);
		if(info == null) return null;
		String[] result = new String[info.length];
		// An empty result leaves the stored time alone, so the next call sends the same lastTime.
		if(info.length > 0) times.put(group + "/" + series, info[info.length - 1].time);
		for(int i=0; i < result.length; i++) {
			result[i] = info[i].getData();
		}
		return result;
	}
}
