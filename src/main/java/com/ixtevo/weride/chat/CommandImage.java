/*
 * Image chat command that uploads a file over its own socket. It sends a header line with the file
 * size, streams the bytes while posting progress to the chat handler, and then waits for the
 * server to echo a matching image command. The outcome is written into the matching entry of
 * ChatInfo.commands, which gets the new image path and a status, and the list is saved.
 */
package com.ixtevo.weride.chat;

import android.os.Message;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class CommandImage extends Command {
	private static final long serialVersionUID = 8513080177613944611L;
	
	public String image = "";
	public long chatID = 0;
	public long imageID = 0;
	public int percentage = 0;
	
	private static final int BUFFER_SIZE = 512;

	/**
	 * Running total used for percentage; unlike bytesWritten, it is a field and is not reset at
	 * the start of send.
	 */
	private long bytes_read = 0;

	/**
	 * Returns an empty string when the file is missing, so Command.send writes nothing; otherwise
	 * the line is 1;5;user;chat;imageID;length; followed by a newline.
	 */
	@Override
	public String getCommandSend() {
		
		File file = new File(image); 
		if(!file.exists()) {
			return "";
		}

		String s = "";
		s += "1"; // command type
		s += ";";
		s += "5"; // command code
		s += ";";
		s += String.valueOf(Globals.getUserID());
		s += ";";
		s += String.valueOf(chatID);
		s += ";";
		s += String.valueOf(imageID);
		s += ";";
		s += String.valueOf(file.length());
		s += ";";
		s += "\n"; // end line
		return s;
	}

	/**
	 * Incoming fields: 2 sender name, 3 image ID, 4 date, 5 image; an exception while reading them
	 * returns false.
	 */
	@Override
	public boolean parseFromString(String s) {
		boolean res = false;

		String[] arr = s.split(";");
		if(arr.length >= 5) {
			isMine = false;
			try {
				userName = arr[2];
				imageID = Integer.parseInt(arr[3]);
				date = parseChatDateTime(arr[4]);
				image = arr[5];
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	@Override
	public boolean send(ChatInfo info, OutputStream os) {
		boolean res = false;
	
		System.out.println("CommandImage.image: " + image);
		File file = new File(image);
		if(!file.exists()) {
			setImageStatus(info, null, 2);
			return false;
		}
		
		// Every path after this point reaches the finally block, which lowers the counter again.
		ChatsService.incImagesSending();
		
		Socket imageSocket = new Socket();
		
		try {
			imageSocket.setKeepAlive(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		FileInputStream fis = null;
		
		try {
			// images go over a separate connection to the chat server
			imageSocket.connect(LoginRunnable.chatAddress(), 5000);
			// A 20 s read timeout, so waiting for the server's reply ends in a caught exception
			// instead of blocking forever.
			imageSocket.setSoTimeout(20000);
			if(imageSocket.isConnected()) {
			OutputStream imageos = imageSocket.getOutputStream();
				if(super.send(info, imageos)) {
					int read_bytes = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					fis = new FileInputStream(file);
					long bytesWritten = 0;
					percentage = 0;
					while((read_bytes = fis.read(buffer)) > 0) {
						imageos.write(buffer, 0, read_bytes);
						bytesWritten += read_bytes;
						bytes_read += read_bytes;
						// E.g. 1024 bytes of a 2048-byte file give 1024 * 100 / 2048 = 50.
						percentage = (int) (bytes_read * 100 / file.length());
						// 7 - upload progress update
					    info.handler.sendMessage(
					    		Message.obtain(info.handler, 7, this)
					    	);
					}
					System.out.println("file.length(): " + file.length() + "; bytesWritten: " + bytesWritten);
					// A reply is read only after the whole file has been sent, in one read of up
					// to 512 bytes; the upload succeeds only if that reply is a CommandImage with
					// this imageID.
					if(bytesWritten == file.length()) {
						byte[] buf = new byte[BUFFER_SIZE];

					    int read = imageSocket.getInputStream().read(buf);
						
						if(read > 0) {
							String strReceived = AndroidUtils.byteArrayToString(
									buf,
									read
								);
							Command c = Command.createCommandFromString(strReceived);
							if(c != null && c.parseFromString(strReceived) && 
								c instanceof CommandImage && ((CommandImage) c).imageID == this.imageID)
							{
								if(setImageStatus(info, ((CommandImage) c).image, 1)) {
									res = true;
								}
								else {
									setImageStatus(info, null, 2);
								}
							}
							else {
								setImageStatus(info, null, 2);
							}
					    }
					}
					else {
						setImageStatus(info, null, 2);
					}
				}
				else {
					setImageStatus(info, null, 2);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			ChatsService.decImagesSending();
			try {
				if(fis != null)
					fis.close();
				imageSocket.close();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Under the info lock, updates the first entry in info.commands with this imageID and saves
	 * the list; setting its imageID to -1 stops later lookups with the same ID from matching it
	 * again. Returns false if no entry matched.
	 */
	private boolean setImageStatus(ChatInfo info, String newImage, int status) {
		boolean found = false;
		synchronized (info) {
			for(Command c : info.commands) {
				if(c instanceof CommandImage && ((CommandImage) c).imageID == this.imageID) {
					if(newImage != null) {
						((CommandImage) c).image = newImage;
					}
					((CommandImage) c).imageID = -1;
					c.sendStatus = status;
					info.saveCommandsOffline();
					found = true;
					break;
				}
			}
		}
		return found;
	}
}
