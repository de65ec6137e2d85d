/*
 * Accepts TCP connections on a configured port and gives each one a new request-handler thread.
 * Messages queued in fifoOUT before a client connects are moved into the next handler and then
 * cleared, so each queued message goes to only one connection.
 */
package lanmeTo;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

public class SmartAASSocketServer extends Thread {
	
	private ServerSocket serverSocket;
	private int portnumber;
	private boolean running = false;

	public LinkedList<String> fifoIN = null;
	public LinkedList<String> fifoOUT = null;

	public SmartAASSocketServer(int portnum)
	{
		portnumber = portnum;
		fifoIN = new LinkedList<String>();
		fifoOUT = new LinkedList<String>();
	}
	
	/**
	 * Opens the listening socket before starting the thread, because run calls accept on it. A
	 * busy or invalid port becomes an IllegalStateException that carries the port number.
	 */
	public void Start() 
	{
		try {
			serverSocket = new ServerSocket(portnumber);
			this.start();
		} catch (Exception e) {
			throw new IllegalStateException("SmartAAS socket port " + portnumber + " not available", e);
		}
	}
	
	/**
	 * Closing the socket makes a blocked accept throw. With running already false, the loop then
	 * prints that exception and ends.
	 */
	public void Stop() 
	{
		running = false;
		this.interrupt();
		try {
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds only the most recently created handler and is replaced on each accepted connection.
	 */
	public SmartAASSocketServerRequestHandler handler = null;
	
	@Override
	public void run() 
	{
		running = true;
		while(running)
		{
			try {
					// takes a new request
					Socket s = serverSocket.accept();
					
					// create a request handler
					handler = new SmartAASSocketServerRequestHandler(s);

					// add pending data to new handler
					handler.fifoOUT.addAll(this.fifoOUT);
					
					// clear the pending data
					this.fifoOUT.clear();
					
					// start the handler thread
					handler.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
