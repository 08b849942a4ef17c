package com.tencent.qnet.net;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Packet log as text lines, one file per log, named like PcapDump's captures but ending in .csv.
 * Nothing is written when there is no Context; IO errors are printed, not thrown.
 */
public class NetLog {

	private File m_log_file;

	private Context m_context = QnetApplication.getContext();

	public NetLog(String prefix) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String filename = String.format("%s_%s.csv", prefix, format.format(new Date()));

			if (m_context != null) {
				m_log_file = new File(m_context.getExternalCacheDir(), filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the line and a line break, so each call is one row.
	 */
	public synchronized void write(String line) {
		if (m_log_file == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(m_log_file, true);
			writer.write(line);
			writer.write("\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
