/*
 * A named set of string parameters describing one network condition, each of which may carry a
 * Change that NetConfigChange uses to ramp it. initDefault installs a static template profile and
 * the display order of parameter names. createDefault clones that template, which must already be
 * set, and gives the copy a new random ID, a localized name and description, and the current time.
 * Values are stored as strings and parsed to int when read. clone copies each parameter and its
 * Change, so a copy can be edited on its own.
 */
package com.tencent.qnet.net;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NetProfile implements Cloneable {
	public class Param implements Cloneable {
		public String Name; // 参数名
		public String StringValue; // 参数值
		/**
		 * Null when the parameter does not change over time.
		 */
		public Param.Change m_change; // 参数变化率

		public NetProfile.Param.Change getChange() {
			return m_change;
		}

		/**
		 * Replaces any previous Change.
		 */
		public void setChange(int delta, int interval, int max) {
			m_change = new Param.Change();
			m_change.Delta = delta;
			m_change.Interval = interval;
			m_change.Max = max;
		}

		/**
		 * Returns 0 for a null or non-numeric value instead of throwing.
		 */
		public int getIntValue() {
			int ret = 0;
			try {
				ret = Integer.parseInt(StringValue);
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		public Param clone() {
			Param param = new Param();
			param.Name = Name;
			param.StringValue = StringValue;
			// A parameter without a Change stays without one in the copy.
			if (m_change != null) {
				param.m_change = m_change.clone();
			}
			return param;
		}

		public class Change implements Cloneable {
			public int Delta; // 参数变化值
			public int Interval; // 变化的间隔
			public int Max; // 最大值

			@Override
			public Change clone() {
				NetProfile.Param.Change change = new Change();
				change.Delta = Delta;
				change.Max = Max;
				change.Interval = Interval;
				return change;
			}
		}
	}

	public String Name; // 配置名称
	public String ID; // 配置ID

	public String Desc; // 配置描述
	public boolean Selected; // 是否选中
	public boolean Preset; // 是否默认指定
	public Date UpdateTime;

	private HashMap<String, NetProfile.Param> m_params = new HashMap<String, NetProfile.Param>();
	
	private static NetProfile s_default_profile = null;			// 默认网络配置（克隆源）
	private static List<String> s_sortedParamList = new ArrayList<String>();		// 配置参数名列表

	private NetProfile() {

	}
	
	public static List<String> getSortedList() {
		return s_sortedParamList;
	}
	
	/**
	 * Stores references to both arguments, not copies; createDefault and getSortedList read them
	 * afterwards.
	 */
	public static void initDefault(NetProfile profile, List<String> paramList) {
		s_default_profile = profile;
		s_sortedParamList = paramList;
	}

	public static NetProfile createNew() {
		NetProfile p = new NetProfile();
		// Unlike createDefault, this leaves Name, Desc and UpdateTime unset and the parameter map
		// empty.
		p.ID = UUID.randomUUID().toString();
		return p;
	}
	public static NetProfile createDefault(Context context) {
		Resources res = context.getResources();
		
		NetProfile profile = s_default_profile.clone();

		profile.ID = UUID.randomUUID().toString();
		profile.Name = res.getString(R.string.default_profile_name);
		profile.Desc = res.getString(R.string.user_custom_desc);
		profile.UpdateTime = new Date();
		
		return profile;
	}
	
	// 添加配置参数
	public Param addParam(String name, String value) {
		NetProfile.Param param = new Param();
		param.Name = name;
		param.StringValue = value;
		// An existing parameter with the same name is replaced, and its Change is lost.
		m_params.put(param.Name, param);
		return param;
	}
	
	// 获取配置参数值
	public int getParamIntValue(String name) {
		// A missing name or a non-numeric value gives 0 and prints a stack trace.
		int val = 0;
		try {
			val = Integer.parseInt(getParamValue(name));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}
	// 获取参数值（String）
	public String getParamValue(String name) {
		String value = "";
		if (m_params.containsKey(name)) {
			value = m_params.get(name).StringValue;
		}
		return value;
	}

	// 根据参数名修改参数值
	public void setParamValue(String name, String value) {
		// The existing Param is kept, so its Change survives a value update.
		if (m_params.containsKey(name)) {
			Param param = m_params.get(name);
			param.StringValue = value;
		} else {
			addParam(name, value);
		}
	}
	
	public void setParamIntValue(String name, int value) {
		setParamValue(name, Integer.toString(value));
	}
	
	public NetProfile.Param getParam(String name) {
		// Returns null for an unknown name.
		return (m_params.get(name));
	}
	
	@Override
	public NetProfile clone() {
		NetProfile profile = new NetProfile();
		profile.Name = Name;
		profile.ID = ID;
		profile.Desc = Desc;
		profile.Selected = Selected;
		profile.Preset = Preset;
		// UpdateTime must be non-null here; it is copied so that the clone's date is independent.
		profile.UpdateTime = (Date)UpdateTime.clone();
		for (String name : m_params.keySet()) {
			NetProfile.Param param = m_params.get(name);
			profile.m_params.put(name, param.clone());
		}
		return profile;
	}
}
