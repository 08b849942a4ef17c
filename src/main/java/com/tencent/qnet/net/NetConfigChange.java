/*
 * Rewrites NetworkConfig fields on a timer so that parameters with a Change ramp over time.
 * setCurrentProfile must be called before start. Each millisecond the thread walks the shared
 * sorted parameter list, finds the public int field of NetworkConfig with the same name through
 * reflection, and writes the ramped value when it differs. Any exception, such as a missing
 * profile, parameter or field, is logged and ends the thread.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.lang.reflect.Field;
import java.util.List;

public class NetConfigChange implements Runnable {
	public static NetConfigChange Instance = new NetConfigChange();
	private NetworkConfig m_config;
	private volatile boolean m_running;
	private volatile Thread m_thread;
	private NetProfile m_profile; // 当前配置指针
	
	private NetConfigChange() {
		m_running = true;
		m_profile = null;
		m_config = NetworkConfig.Instance();
	}
	
	public void setCurrentProfile(NetProfile profile) {
		// A copy is kept so that later edits to the caller's profile do not change the running
		// ramps.
		m_profile = profile.clone();
	}
	
	public void start() {
		if (m_thread == null) {
			m_thread = new Thread(this);
			m_running = true;
			m_thread.start();
		}
	}
	
	public void stop() {
		m_running = false;
		m_thread = null;
	}

	@Override
	public void run() {

		long stepTime;
		long startTime = System.currentTimeMillis();
		long now;

		try {
			// A thread left over from before the last stop() ends even if start() ran since.
			while (m_running && m_thread == Thread.currentThread()) {

				now = System.currentTimeMillis();

				List<String> paramList = NetProfile.getSortedList();

				for (int i = 0; i < paramList.size(); i++) {
					String name = paramList.get(i);
					NetProfile.Param param = m_profile.getParam(name);

					NetProfile.Param.Change change = param.getChange();

					if (change == null) {
						continue;
					}

					Field field = m_config.getClass().getField(param.Name);
					int currentValue = field.getInt(m_config);

					// The value rises by Delta for each Interval ms since the thread started and
					// drops back to the base once it passes Max. With base 100, Delta 50, Interval
					// 1000 and Max 200, the steps go 150, 200, 250, so after 3.5 s the value is
					// 100 again.
					if (change.Max > param.getIntValue()) {
						int rampedValue = param.getIntValue();
						stepTime = startTime;
						while ((now - stepTime) > change.Interval) {
							stepTime += change.Interval;
							rampedValue += change.Delta;
							if (rampedValue > change.Max) {
								rampedValue = param.getIntValue();
							}
						}
						if (rampedValue != currentValue) {
							field.setInt(m_config, rampedValue);
						}
					}
				}

				Thread.sleep(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG, "exce : " + e.getMessage());
		}
	}
}
