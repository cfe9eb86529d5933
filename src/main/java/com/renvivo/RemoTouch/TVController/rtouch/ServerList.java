/*
 * Collects found servers from strings of the form name/address/id and skips any whose address is
 * already stored. It also keeps a display list of name:address entries, and index i refers to the
 * same server in every array and in entries. saveToFile writes a chosen address to a file whose
 * folder and name come from string resources.
 */
package com.renvivo.RemoTouch.TVController.rtouch;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvetro.kwdscreenctrl.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ServerList {
		Context context = null;
		int count = 0;
		String[] names = null;
		String[] addresses = null;
		String[] ids = null;
		Handler handler = null;
		public boolean ready = false;
		int[] types = null;
		private ArrayList<String> entries;
		
		/**
		 * Capacity is fixed at ten: an eleventh distinct address makes add index past the end of
		 * the arrays and throw.
		 */
		public ServerList(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
			names = new String[10];
			addresses = new String[10];
			ids = new String[10];
			types = new int[10];
			entries = new ArrayList<String>();
		}
		
		public int size() {
			return entries.size();
		}
		
		public String getAddress(int index) {
			return addresses[index];
		}
		
		/**
		 * serverName needs at least three slash fields. The duplicate test compares only the
		 * address, so a server that reports again under a new name or id keeps its first entry.
		 */
		public void add(int type, String serverName) {
			boolean dup = false;
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					if (addresses[i].equals(serverName.split("/")[1])) {
						dup = true;
						break;
					}
				}
			}
			if (!dup) {
				names[count] = serverName.split("/")[0];
				addresses[count] = serverName.split("/")[1];
				types[count] = type;
				ids[count] = serverName.split("/")[2];
				entries.add(names[count] + ":" + addresses[count]);
				count++;
			}
		}
		
		public void saveToFile(String address) {
	    	String  fname     = context.getString(R.string.server_info_filename);
	    	String  foldername  = context.getString(R.string.server_info_filedir);
	         //ディレクトリが無い場合作成
	    	try {
	    		File dir = new File(foldername);
	    		if(!dir.exists()){
	    			Log.d("mkdirs", foldername + " not exist");
	    			if(!dir.mkdirs()){
	    				Log.d("mkdirs","mkdir failed");
	    			}
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}

	         //ファイルが無い場合作成
	    	try {
	    		// The path is the folder plus the file name with no separator added, so the folder
	    		// resource must end with one.
	    		File input = new File(foldername + fname);
	    		if(!input.exists()){
	    			input.createNewFile();
	    			input.setReadable(true);
	    			input.setWritable(true);
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	} 
	            
	    	//ファイルに書き込み
	    	try {
	    		// FileWriter without append truncates, so the file holds only the latest address;
	    		// write errors are only printed.
	    		BufferedWriter bw = new BufferedWriter(new FileWriter(foldername + fname));
	    	    bw.write(address);
	    	    bw.newLine();
	    	    bw.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}

		}
		
		public int getType(int index) {
			return types[index];
		}
		
		public String getId(int index) {
			return ids[index];
		}
	}
