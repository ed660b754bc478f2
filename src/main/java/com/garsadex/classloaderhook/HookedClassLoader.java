/*
 * Acts as a path class loader that can hand back a different class than the one asked for.
 * loadClass first loads normally, and when redirection is enabled it returns the class unchanged
 * if it is assignable to any no-redirect entry. Otherwise it returns the target mapped to the
 * first key class the loaded class is assignable to. Keys, targets and no-redirect entries are
 * resolved through the parent path at registration time, and redirection starts off.
 */
package com.garsadex.classloaderhook;

import com.garsadex.ssl.vpn.common.Log;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供类的加载及重设向功能
 * 
 */
public class HookedClassLoader extends PathClassLoader {

	private static final String TAG = "EasyApp.HookedClassLoader";

	/**
	 * 重定向配置表, <原类, 目标类>
	 */
	private Map<Class<?>, Class<?>> mRedirectMap = null;
	private List<Class<?>> mNoRedirectList = null;

	private boolean mRedirectEnabled = false;


	public HookedClassLoader(String dexPath, ClassLoader parent) {
		super(dexPath, parent);
		this.mRedirectMap = new HashMap<Class<?>, Class<?>>();
		this.mNoRedirectList = new ArrayList<Class<?>>();
	}

	/**
	 * 设置类的重新向功能，加载fromClassName（或其子类）时，实际返回toClassName
	 */
	public boolean addRedirection(String fromClassName, String toClassName) {
		try {
			Class<?> fromClass = super.loadClass(fromClassName);
			Class<?> toClass = super.loadClass(toClassName);
			mRedirectMap.put(fromClass, toClass);
			return true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 删除fromClassName 的重新向功能
	 */
	public void delRedirection(String fromClassName) {
		for (Class<?> cls : mRedirectMap.keySet()) {
			if (cls.getName().equals(fromClassName)) {
				mRedirectMap.remove(cls);
				break;
			}
		}
	}

	/**
	 * 清除所有的重新向功能
	 */
	public void clearRedirectMap() {
		mRedirectMap.clear();
	}

	/**
	 * A class that cannot be found is only printed, and nothing is added.
	 */
	public boolean addNoRedirection(String className) {
		try {
			Class<?> cls = super.loadClass(className);
			mNoRedirectList.add(cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void clearNoRedirectList() {
		mNoRedirectList.clear();
	}

	public void setRedirectEnabled(boolean enabled) {
		this.mRedirectEnabled = enabled;
	}

	/**
	 * Example: with map {A to T}, loading a subclass B of A returns T, unless B is also assignable
	 * to a no-redirect class, in which case B itself is returned.
	 */
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		Log.debug(TAG, "loading: " + className);
		
		Class<?> cls;
		// Loading first means a missing class throws before any redirect rule is consulted.
		cls = super.loadClass(className);
		if (!mRedirectEnabled) {
			return cls;
		}

		// 不重定向列表中的类（及其子类）直接返回
		for (Class<?> nrCls : mNoRedirectList) {
			if (nrCls.isAssignableFrom(cls))
				return cls;
		}

		for (Map.Entry<Class<?>, Class<?>> entry : mRedirectMap.entrySet()) {
			Class<?> supercls = entry.getKey();
			if (supercls.isAssignableFrom(cls)) {
				return entry.getValue();
			}
		}

		return cls;
	}
}
