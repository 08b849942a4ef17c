/*
 * Writes a pcap capture file in the application's external cache directory, named from a prefix
 * plus the current time. The constructor only chooses the file. open() creates the stream and
 * writes the default PcapHeader. write() then appends raw record bytes, and close() ends the
 * stream. Every I/O error is printed and swallowed, never thrown.
 */
package com.tencent.qnet.pcap;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PcapDump {
	
	public static boolean DUMP = false;
	private File m_log_file;
	
	private Context m_context = QnetApplication.getContext();
	
	private DataOutputStream m_out;
	public PcapDump(String prefix){
		try{
			SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String date_time = format.format(new Date());
			String filename = String.format("%s_%s.pcap", prefix, date_time);
			
			// Without an application context, m_log_file stays null, so open() returns false and
			// nothing is ever written.
			if(m_context != null){
				m_log_file = new File(m_context.getExternalCacheDir(), filename);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean open(){
		boolean res = false;
		try{
			if(m_log_file != null){
				m_out = new DataOutputStream(new FileOutputStream(m_log_file));
				PcapHeader header = PcapHeader.getDefault();
				byte[] buff = header.getBuff();
				m_out.write(buff, 0, buff.length);
				res = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	public void close(){
		try{
			if(m_out != null){
				m_out.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void write(byte[] data){
		write(data, 0, data.length);
	}
	public void write(byte[] data, int offset, int count){
		try{
			// Before a successful open(), m_out is null and the bytes are silently dropped.
			if(m_out != null){
				m_out.write(data, offset, count);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
