/*
 * Starts, stops and queries one Windows service by running sc and collecting its text output.
 * execute waits for the process, then joins the error output and the standard output, in that
 * order and without line breaks, into one string; isRunning looks for RUNNING in it, while start
 * and stop ignore it.
 */
package utils;

import gui.Tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceControl {

	private static String execute(String command) throws IOException {
		String out = "";
		Process proc = Runtime.getRuntime().exec(command);
		try (BufferedReader er = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {

		try {
			// sc has printed all it prints once it has ended, so the streams are read after it,
			// however long it takes.
			proc.waitFor();
		} catch (InterruptedException e) {
			Tray.LOG(e.toString());
		}

		String line;
		
		// A stream that is not ready has buffered nothing, so it is skipped instead of read.
		if (er.ready()){
			while((line = er.readLine()) != null) {
				out += line;
			}	
		}
		
		if (in.ready()){
			while((line = in.readLine()) != null) {
				out += line;
			}
		}
		
		
		return out;
		}
	}
	
	public static void start() throws IOException{
		Tray.LOG("Start Service iRZ_Collector_Server");
		execute("sc start iRZ_Collector_Server");
	}
	
	public static void stop() throws IOException{
		Tray.LOG("STOP Service iRZ_Collector_Server");
		execute("sc stop iRZ_Collector_Server");
	}
	
	public static boolean isRunning() throws IOException{
		String command = "sc query iRZ_Collector_Server";
		Tray.LOG("Get TaskList");
		String state = execute(command);
        System.out.println(state);
		return state.contains("RUNNING");
	}
	
	
	
}
