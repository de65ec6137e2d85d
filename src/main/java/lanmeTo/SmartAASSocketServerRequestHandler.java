/*
 * Serves a single client connection line by line until the stream ends or an empty line arrives.
 * Only lines containing "SmartAASToken_o_" are processed. A FETCH line is answered with the queued
 * outgoing messages that contain its prefix. Any other token line is appended to the static
 * inbound queue that all handler threads share. Every token line is answered with the line plus
 * "_o_ACK", that acknowledgement is also queued, and everything still queued is written out before
 * the socket closes.
 */
package lanmeTo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

public class SmartAASSocketServerRequestHandler extends Thread{
	
	private Socket socket;

	/**
	 * Static, so lines received by every connection collect in this one thread-safe deque.
	 */
	public static ConcurrentLinkedDeque<String> fifoIN = new ConcurrentLinkedDeque<String>();
	public LinkedList<String> fifoOUT = null;
	
	SmartAASSocketServerRequestHandler(Socket s)
	{
		socket = s;
		fifoOUT = new LinkedList<String>();
	}
	
	public String commandspacer = "_o_";
	
	@Override
	public void run() 
	{
		
		try {
			
			System.out.println("SmartAAS Socket Server Request Handler");	
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			PrintWriter out = new PrintWriter(socket.getOutputStream());
		    String line = in.readLine();
		    
		    // A null line means the client closed its side; an empty line also ends request
		    // processing.
		    while(line != null && line.length() > 0) {
		    	
		    	if(line.contains("SmartAASToken" + commandspacer)) {

		    		if(line.contains(commandspacer + "FETCH")) {
		    			System.out.println("IN  >> " + line);
		    			
		    			// The loop iterates over a copy because matching entries are removed from
		    			// fifoOUT inside it, which would otherwise throw
		    			// ConcurrentModificationException.
		    			@SuppressWarnings("unchecked")
						LinkedList<String> fifoOUTsave = (LinkedList<String>) fifoOUT.clone();
		    			for(String fifoOUTentry : fifoOUTsave) {
			    			// For "SmartAASToken_o_A_o_FETCH" the prefix is
			    			// "SmartAASToken_o_A_o_", so queued entries containing that text are
			    			// sent and removed, and "FETCH PROCESSED : " plus the line is queued
			    			// for each of them.
			    			String clientPrefix = line.substring(0, line.indexOf("FETCH"));
			    			if(fifoOUTentry.contains(clientPrefix)) {
				    			System.out.println("OUT << " + fifoOUTentry );
				    			out.println(fifoOUTentry);
								out.flush();
								fifoOUT.remove(fifoOUTentry);
								fifoOUT.addLast("FETCH PROCESSED : " + line);
			    			}
		    			}
		    			
		    			// Because the acknowledgement is queued as well as sent, it is written to
		    			// the client a second time when the final drain runs.
		    			fifoOUT.addLast(line + commandspacer + "ACK");
		    			out.println(line + commandspacer + "ACK");
						out.flush();
						line = in.readLine();
		    		}else {
		    			
		    			System.out.println("IN  >> " + line);
		    			fifoIN.addLast(line);
		    			
		    			fifoOUT.addLast(line + commandspacer + "ACK");
		    			
		    			out.println(line + commandspacer + "ACK");
						out.flush();
						line = in.readLine();
		    		}
		    	} else {
		    		// skip lines without the token
		    		line = in.readLine();
		    	}
		    }
		    
		    // Everything still queued, including the acknowledgements and FETCH notes, is written
		    // out in order before the connection closes.
		    while(!fifoOUT.isEmpty()) {
		    			String outstr = fifoOUT.removeFirst();
		    			System.out.println("OUT << " + outstr );
		    			out.println(outstr);
						out.flush();
		    }
		    
			in.close();
			out.close();
			socket.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

}
